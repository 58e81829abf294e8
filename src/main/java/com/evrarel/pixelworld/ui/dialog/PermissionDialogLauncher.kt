/*
 * Adds an AppCompatActivity extension that configures a PermissionDialog with the given text and
 * callbacks and shows it tagged privacyDialog.
 */
package com.evrarel.pixelworld.ui.dialog

import androidx.appcompat.app.AppCompatActivity

fun AppCompatActivity.showPermissionDialog(
    permissionStr: String,
    onConfirm: (() -> Unit)?,
    onCancel: (() -> Unit)?) {

    val dialog = PermissionDialog()
    dialog.setOnConfirm(onConfirm)
    dialog.setOnCancel(onCancel)
    dialog.setMessage(permissionStr)
    dialog.showDialog(supportFragmentManager, "privacyDialog")
}
