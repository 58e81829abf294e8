/*
 * Builds a NameInputDialog with bounds, preset text and callback set before it is shown; the
 * defaults match the dialog's own 1 and 10.
 */
package com.evrarel.pixelworld.ui.dialog

import android.content.Context

fun Context.createNameInputDialog(
    initialText: String? = null,
    minLength: Int = 1,
    maxLength: Int = 10,
    callback: ((String) -> Unit)? = null
): NameInputDialog {
    return NameInputDialog().apply {
        this.minLength = minLength
        this.maxLength = maxLength
        this.initialText = initialText
        this.callback = callback
    }
}
