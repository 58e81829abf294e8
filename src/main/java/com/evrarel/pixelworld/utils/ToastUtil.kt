/*
 * Shows a toast and keeps one reference, so each new message dismisses the previous one before it
 * appears.
 */
package com.evrarel.pixelworld.utils

import android.content.Context
import android.widget.Toast

import helper.ContextHelper

object ToastUtil {

    private var myToast: Toast? = null

    fun myToast(context: Context, text: Any, lengthLong: Boolean = false) {
        // An Int is always treated as a string resource ID, resolved through
        // ContextHelper.getContext(this) rather than the passed context; anything else is shown
        // via toString().
        val str = if (text is Int) {
            ContextHelper.getContext(this).getString(text)
        } else {
            text.toString()
        }
        if (myToast != null) {
            // Cancelling first dismisses the previous toast instead of letting it stay until its
            // own timeout.
            myToast?.cancel()
            myToast = Toast.makeText(context, str, if (lengthLong) Toast.LENGTH_LONG else Toast.LENGTH_SHORT)
        } else {
            myToast = Toast.makeText(context, str, if (lengthLong) Toast.LENGTH_LONG else Toast.LENGTH_SHORT)
        }
        myToast!!.show()
    }

}
