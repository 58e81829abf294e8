package com.evrarel.pixelworld.utils

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Toast
import androidx.fragment.app.Fragment
import com.evrarel.pixelworld.R
import helper.ContextHelper

fun Context.openBrowser(url: String) {
    // Every failure is swallowed, including having no app that can handle the URL.
    try {
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        startActivity(intent)
    } catch (e: Throwable) {
    }
}

private const val PLAY_STORE_URL = "https://play.google.com/store/apps/details?id="
/**
 * Try open the application in Google Play Store by Google's URI scheme
 * @param pkgName
 */
fun Context.openAppInPlayStore(pkgName: String?) {
    // A null or empty pkgName means this app's own package.
    val pkg = if (pkgName.isNullOrEmpty()) packageName else pkgName
    // Try to open it in Google Play market:// scheme
    try {
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=${pkg}"))
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        startActivity(intent)
    } catch (anfe: Throwable) {
        // Bad luck, URI scheme not supported in this device.
        // Fallback to regular URL-style
        openBrowser("${PLAY_STORE_URL}${pkg}")
    }

}

fun Context.openFacebook(url: String) {
    if (url.isEmpty()) return

    try {
        val info = packageManager.getApplicationInfo("com.facebook.katana", 0)

        var realUrl = ""
        if (info.enabled) {
            realUrl = "fb://facewebmodal/f?href=$url"
        } else {
            realUrl = url
        }

        openBrowser(realUrl)
    } catch (e: Throwable) {
    }

}

fun Context.openTwitter(url: String) {
    try {
        openBrowser(url)
    } catch (ignored: Exception) {
    }
}

/**
 * Open application profile in Google Play
 * @param packageName Application package name
 */
fun Context.openMarket(packageName: String): Boolean {
    val intent = Intent(Intent.ACTION_VIEW)
    intent.data = Uri.parse("market://details?id=${packageName}")

    // Resolving first means the call returns false instead of throwing when no store app is
    // present.
    return if (intent.resolveActivity(packageManager) != null) {
        startActivity(intent)
        true
    } else {
        false
    }
}

/**
 * Open application profile in Google Play
 * @param packageName Application package name
 */
fun Fragment.openMarket(packageName: String): Boolean {
    // Returns false when the fragment has no activity.
    return activity?.openMarket(packageName) ?: false
}

/**
 * Create and email with first email app
 * @param email Receiver's email
 * @param subject Email's subject (default: "")
 * @param text Email's text (default: "")
 */
fun Context.email(email: String, subject: String = "", text: String = ""): Boolean {
    val emailIntent = Intent(Intent.ACTION_SENDTO)
    // The recipient goes in EXTRA_EMAIL, so the mailto URI carries no address.
    emailIntent.data = Uri.parse("mailto:") // only email apps should handle this

    emailIntent.putExtra(Intent.EXTRA_EMAIL, arrayOf(email))
    if (subject.isNotEmpty()) emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject)
    if (text.isNotEmpty()) emailIntent.putExtra(Intent.EXTRA_TEXT, text)

    return if (emailIntent.resolveActivity(packageManager) != null) {
        startActivity(emailIntent)
        true
    } else {
        false
    }
}

/**
 * Create and email with first email app
 * @param email Receiver's email
 * @param subject Email's subject (default: "")
 * @param text Email's text (default: "")
 */
fun Fragment.email(email: String, subject: String = "", text: String = ""): Boolean {
    return activity?.email(email, subject, text) ?: false
}

fun Any.toastR(message: Any, lengthLong: Boolean = false): Toast {
    // An Int is taken as a string resource id, and anything else goes through toString().
    val text = if (message is Int) {
        ContextHelper.getContext(this).getString(message)
    } else {
        message.toString()
    }
    val duration = if (lengthLong) Toast.LENGTH_LONG else Toast.LENGTH_SHORT
    val toast = Toast.makeText(ContextHelper.getContext(this), text, duration)
    toast.show()
    return toast
}

fun Context.getVersionName(): String {
    return try {
        // Falls back to "1.0" when versionName is null or the lookup fails.
        packageManager.getPackageInfo(packageName, 0).versionName ?: "1.0"
    } catch (t: Throwable) {
        "1.0"
    }
}

fun Context.showKeyboard(et: EditText?) {
    if (et == null)
        return

    val inputMethodManager = this.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
    inputMethodManager.showSoftInput(et, 0)
}

fun Activity.setStatusGradient() {
    window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
    val decorView = window.decorView as ViewGroup
    val childCount = decorView.childCount
    // With more than two children, the view at index 1 is removed first, so repeated calls do not
    // keep adding views.
    if (childCount > 2) {
        decorView.removeViewAt(1)
    }
    decorView.addView(createStatusView())
}

private fun Activity.createStatusView(): View {
    val statusBarHeight = getStatusBarHeight()
    val statusView = View(this)
    // The view is as tall as the status bar, covering the area left see-through by the translucent
    // flag.
    val params = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, statusBarHeight)
    statusView.layoutParams = params
    statusView.setBackgroundResource(R.drawable.bg_actionbar)
    return statusView
}

fun View.getActivity(): Activity? {
    var context = this.context
    // Walks the ContextWrapper chain and returns null if it holds no Activity.
    while ((context != null) && (context is ContextWrapper)) {
        if (context is Activity) {
            return context
        }
        context = context.baseContext
    }
    return null
}
