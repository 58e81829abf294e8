/*
 * Creates a MessageDialogFragment with title, message and back-cancel setting, then runs the
 * optional block on it before returning it unshown.
 */
package com.evrarel.pixelworld.ui.dialog

import android.content.Context

fun Context.alertFragment(
    titleRes: Int,
    messageRes: Int,
    cancelable: Boolean = true,
    block: (MessageDialogFragment.() -> Unit)? = null
): MessageDialogFragment {
    val dialog = MessageDialogFragment()
    dialog.setTitleRes(titleRes)
    dialog.setMessageRes(messageRes)
    dialog.setBackCancelable(cancelable)
    block?.invoke(dialog)
    return dialog
}
