/*
 * Adds an AppCompatActivity extension that builds a BindDialog, hands it the three optional
 * callbacks and the permission string as its token, then shows it under the tag "privacyDialog".
 */
package com.evrarel.pixelworld.ui.dialog

import androidx.appcompat.app.AppCompatActivity

fun AppCompatActivity.showBindDialog(
    permissionStr: String,
    cancelCallback: (() -> Unit)?,
    successCallback: (() -> Unit)?,
    errorCallback: (() -> Unit)?
) {
    BindDialog().apply {
        setCancelCallback(cancelCallback)
        setSuccessCallback(successCallback)
        setErrorCallback(errorCallback)
        setToken(permissionStr)
    }.showDialog(supportFragmentManager, "privacyDialog")
}
