/*
 * Extension on AppCompatActivity that shows a PrivacyDialog with the three callbacks under the tag
 * "privacyDialog". It then logs a privacy page-view event to both analytics sinks.
 */
package com.evrarel.pixelworld.ui.dialog

import androidx.appcompat.app.AppCompatActivity
import com.evrarel.pixelworld.utils.doAnalytics

fun AppCompatActivity.showPrivacyDialog(agreeCallback: (() -> Unit)?, disagreeCallback: (() -> Unit)?, dismissCallback: (() -> Unit)?) {
    val dialog = PrivacyDialog()

    dialog.setAgreeCallback(agreeCallback)
    dialog.setDisagreeCallback(disagreeCallback)
    dialog.setDismissCallback(dismissCallback)
    dialog.showDialog(supportFragmentManager, "privacyDialog")

    // Logged right after the commit, before the asynchronous transaction has put the dialog on
    // screen.
    doAnalytics.logEvent("隐私弹窗_PV", null)
        .logEventFacebook("privacy_pv", null)

}
