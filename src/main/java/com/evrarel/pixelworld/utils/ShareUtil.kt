/*
 * Starts send intents for plain text, either straight to one app or through the system chooser,
 * and asks the system to index files so the gallery lists them. The functions keep no state.
 * saveFileToGallery takes its context from ContextHelper, so it works only after the application
 * has been created. sendGalleyBroadcast uses whatever context the caller passes.
 */
package com.evrarel.pixelworld.utils

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.media.MediaScannerConnection
import android.net.Uri
import helper.ContextHelper
import java.io.File

/**
 * Sharing text through other apps, and making saved files visible in the gallery.
 */
object ShareUtil {

    /**
     * Sends the text with ACTION_SEND, to the app pkg when one is given, else through the system
     * chooser. It is started for request code 10, which ShareActivity waits for.
     */
    fun shareText(activity: Activity, title: String, text: String, pkg: String? = null) {
        val intent = Intent(Intent.ACTION_SEND).apply {
            type = "text/plain"
            putExtra(Intent.EXTRA_SUBJECT, title)
            putExtra(Intent.EXTRA_TEXT, text)
            // Null and empty pkg are treated alike, here and in the chooser choice below, so an
            // intent aimed at one app is never wrapped in a chooser.
            if (!pkg.isNullOrEmpty()) {
                setPackage(pkg)
            }
        }
        activity.startActivityForResult(if (pkg.isNullOrEmpty()) Intent.createChooser(intent, title) else intent, 10)
    }

    /**
     * Has the media scanner add the file at path to the gallery.
     */
    fun saveFileToGallery(path: String) {
        // With null MIME types the scanner infers the type from the file extension. With no
        // callback, the caller is not told when the scan ends.
        MediaScannerConnection.scanFile(ContextHelper.getContext(this), arrayOf(path), null, null)
    }

    /**
     * Tells the gallery that the file at path was added or changed.
     */
    fun sendGalleyBroadcast(context: Context, path: String) {
        context.sendBroadcast(Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(File(path))))
    }
}
