/*
 * Adds an AppCompatActivity extension that builds a MergeDialog, attaches the optional cancel and
 * success callbacks, and shows it under an empty tag.
 */
package com.evrarel.pixelworld.ui.dialog

import androidx.appcompat.app.AppCompatActivity

fun AppCompatActivity.showMergeDialog(
    cancelCallback: (() -> Unit)? = null,
    successCallback: (() -> Unit)? = null) {

    val dialog = MergeDialog()
    dialog.setSuccessCallback(successCallback)
    dialog.setCancelCallback(cancelCallback)
    dialog.show(supportFragmentManager, "")
}
