/*
 * Creates a PrivacySettingsDialog with the three callbacks and adds it under the tag privacyDialog
 * on the activity's support fragment manager.
 */
package com.evrarel.pixelworld.ui.dialog

import androidx.appcompat.app.AppCompatActivity

fun AppCompatActivity.showPrivacySettingsDialog(
    onAgree: (() -> Unit)?,
    onRefuse: (() -> Unit)?,
    onLater: (() -> Unit)?
) {
    PrivacySettingsDialog().apply {
        this.onAgree = onAgree
        this.onRefuse = onRefuse
        this.onLater = onLater
        showDialog(supportFragmentManager, "privacyDialog")
    }
}
