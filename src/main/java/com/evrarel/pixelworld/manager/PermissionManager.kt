/*
 * Runs a runtime permission flow and reports the result through a Callback. checkPermission
 * answers at once on Android R and later, or when storage is already granted. Otherwise it stores
 * the callback under request code 1111 and starts PermissionActivity with that code and the music
 * index. requestPermissionByCode turns a code into the matching system request.
 * handlePermissionResult reads the grant results, then either finishes the activity or offers the
 * settings dialog, and removes the stored callback. The callbacks map is the state shared between
 * the launch side and the result side, holding one entry per request code.
 */
package com.evrarel.pixelworld.manager

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.evrarel.pixelworld.R
import com.evrarel.pixelworld.base.BaseActivity
import com.evrarel.pixelworld.ui.activity.PermissionActivity
import com.evrarel.pixelworld.ui.dialog.showPermissionDialog
import java.util.Collections
import java.util.HashMap

/**
 * The constructor is private, so getInstance is the way to reach the shared callbacks map from
 * both the launch side and the result side.
 */
class PermissionManager private constructor() {

    /**
     * Receives true only when every requested permission was granted or none had to be asked.
     * Every denial path, including the one through app settings, passes false.
     */
    fun interface Callback {
        fun onResult(allow: Boolean)
    }

    /**
     * Holds pending callbacks keyed by request code. A second checkPermission before the first
     * result arrives replaces the earlier callback for 1111.
     */
    private val callbacks = Collections.synchronizedMap(HashMap<Int, Callback>())

    companion object {
        private var instance: PermissionManager? = null

        // Creates the instance on the first call and returns that same object on later calls.
        fun getInstance(): PermissionManager {
            if (instance == null) {
                instance = PermissionManager()
            }
            return instance!!
        }

        // Opens the system details page for this app, addressed by a package URI built from the
        // activity's package name.
        fun openAppSettings(ctx: Activity) {
            val intent = Intent()
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            intent.action = Settings.ACTION_APPLICATION_DETAILS_SETTINGS
            intent.data = Uri.fromParts("package", ctx.packageName, null)
            ctx.startActivity(intent)
        }
    }

    // Request codes: 1111 storage, 1112 audio + storage, 1113 camera, 1114 location, 1115 call phone
    fun checkPermission(context: Context, musicIndex: Int, callback: Callback, onRequest: (() -> Unit)? = null, request: Boolean = true): Boolean {
        // This turns false only when storage is not granted before Android R, whether or not a
        // request is launched. Every other path invokes the callback synchronously before
        // returning.
        var result = true
        // From Android R on, no check is made and true is reported at once.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            if (ContextCompat.checkSelfPermission(context,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                result = false
                if (request) {
                    // onRequest runs before the callback is stored and the activity is started.
                    onRequest?.invoke()
                    callbacks[1111] = callback
                    startPermissionActivity(context, 1111, musicIndex)
                } else
                    callback.onResult(false)
            } else
                callback.onResult(true)
        } else
            callback.onResult(true)
        return result
    }

    fun requestPermissionByCode(activity: Activity, requestCode: Int) {
        // Codes other than 1111 to 1115 match no branch, so nothing is requested.
        when (requestCode) {
            1111 -> requestStoragePermission(activity)
            1112 -> requestAudioAndStoragePermission(activity)
            1113 -> requestCameraPermission(activity)
            1114 -> requestLocationPermission(activity)
            1115 -> requestCallPhonePermission(activity)
        }
    }

    fun handlePermissionResult(activity: Activity, requestCode: Int,
                               permissions: Array<String>, grantResults: IntArray): Boolean {
        // An empty grantResults array counts as not granted. For example, [0, -1] stops at the
        // second entry and yields false.
        var hasAllGranted = grantResults.isNotEmpty()
        for (result in grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                hasAllGranted = false
                break
            }
        }

        val callback = callbacks[requestCode]
        if (callback != null) {
            if (!hasAllGranted) {
                // Only the first permission decides the branch. If a rationale may still be shown,
                // or the request was interrupted (no permissions), the activity closes and false is
                // reported; otherwise the settings dialog is offered.
                val showPrompt = permissions.isEmpty() || ActivityCompat.shouldShowRequestPermissionRationale(activity, permissions[0])
                if (showPrompt) {
                    activity.finish()
                    callback.onResult(hasAllGranted)
                } else {
                    showPermissionRationale(activity, requestCode, callback)
                }
            } else {
                activity.finish()
                callback.onResult(true)
            }
            // The entry is also removed on the dialog path, because the dialog keeps its own
            // reference to the callback. A later result for the same code finds no callback and
            // only finishes the activity.
            if (callbacks.containsKey(requestCode)) {
                callbacks.remove(requestCode)
            }
        } else {
            activity.finish()
        }
        return hasAllGranted
    }

    private fun requestCallPhonePermission(activity: Activity) {
        ActivityCompat.requestPermissions(activity, arrayOf(
                Manifest.permission.CALL_PHONE
        ), 1115)
    }

    private fun requestCameraPermission(activity: Activity) {
        ActivityCompat.requestPermissions(activity, arrayOf(
                Manifest.permission.CAMERA
        ), 1113)
    }

    private fun requestLocationPermission(activity: Activity) {
        ActivityCompat.requestPermissions(activity, arrayOf(
                Manifest.permission.ACCESS_COARSE_LOCATION
        ), 1114)
    }

    /**
     * Both permissions must be granted for handlePermissionResult to report true for 1112.
     */
    private fun requestAudioAndStoragePermission(activity: Activity) {
        ActivityCompat.requestPermissions(activity, arrayOf(
                Manifest.permission.RECORD_AUDIO,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
        ), 1112)
    }

    private fun requestStoragePermission(activity: Activity) {
        ActivityCompat.requestPermissions(activity, arrayOf(
                Manifest.permission.WRITE_EXTERNAL_STORAGE
        ), 1111)
    }

    private fun startPermissionActivity(context: Context, requestCode: Int, musicIndex: Int?) {
        val intent = Intent(context, PermissionActivity::class.java)
        intent.putExtra("key_extra", requestCode)
        intent.putExtra("key_music_index", musicIndex)
        // NEW_TASK lets a non-Activity context start this screen, and EXCLUDE_FROM_RECENTS keeps
        // it out of the recent apps list.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS)
        context.startActivity(intent)
    }

    private fun showPermissionRationale(activity: Activity, requestCode: Int, callback: Callback?) {
        // Only camera (1113) and storage (1111) have their own hint text; other codes pass an
        // empty hint.
        val hint = when (requestCode) {
            1113 -> activity.getString(R.string.permission_dialog_tip_camera)
            1111 -> activity.getString(R.string.storage)
            else -> ""
        }

        if (activity !is BaseActivity) return
        // Either dialog action finishes the activity and reports false. The second action opens
        // app settings first, so a grant made there is not reported through this callback.
        activity.showPermissionDialog(hint, {
            activity.finish()
            callback?.onResult(false)
        }) {
            openAppSettings(activity)
            activity.finish()
            callback?.onResult(false)
        }
    }

}
