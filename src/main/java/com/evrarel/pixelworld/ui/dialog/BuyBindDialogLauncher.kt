/*
 * Extension on AppCompatActivity that builds a BuyBindDialog and hands it the three optional
 * callbacks and the permission string. It then shows the dialog through the activity's support
 * fragment manager and logs a page-view event with the channel to both analytics sinks.
 */
package com.evrarel.pixelworld.ui.dialog

import androidx.appcompat.app.AppCompatActivity
import com.evrarel.pixelworld.utils.doAnalytics
import com.evrarel.pixelworld.utils.getAnalyticsBundle

fun AppCompatActivity.showBuyBindDialog(channel: Int, permissionStr: String, cancelCallback: (() -> Unit)?, successCallback: (() -> Unit)?, existingAccountCallback: (() -> Unit)?) {
    val dialog = BuyBindDialog()

    dialog.setCancelCallback(cancelCallback)
    dialog.setSuccessCallback(successCallback)
    dialog.setExistingAccountCallback(existingAccountCallback)
    dialog.setExtra(permissionStr)
    dialog.showDialog(supportFragmentManager, "privacyDialog")

    // The channel Int is sent as its decimal text, so channel 3 becomes "3", under the same event
    // name for both sinks.
    doAnalytics
        .logEvent("guestbuy_login_pv", getAnalyticsBundle("channel" to channel.toString()))
        .logEventFacebook("guestbuy_login_pv", getAnalyticsBundle("channel" to channel.toString()))
}
