/*
 * Sends Firebase Analytics events, either with a bundle supplied by the caller or as fixed-format
 * ad events with an empty bundle. Each ad method builds its event name from the given name, a
 * network tag and a numeric suffix that differs between the show, click and rewarded variants.
 */
package com.evrarel.pixelworld.utils

import android.content.Context
import android.os.Bundle
import com.google.firebase.analytics.FirebaseAnalytics

object AnalyticsUtils {

    fun logEvent(ctx: Context, name: String, bundle: Bundle) {
        FirebaseAnalytics.getInstance(ctx).logEvent(name, bundle)
    }

    fun logAdmobShowEvent(ctx: Context, name: String) {

        val bundle = Bundle()
        // For name "home" this logs "ad_home_Admob_0", and the click and rewarded methods use
        // suffixes 1 and 2.
        FirebaseAnalytics.getInstance(ctx).logEvent("ad_${name}_Admob_0", bundle)
    }

    fun logAdmobClickEvent(ctx: Context, name: String) {
        val bundle = Bundle()
        FirebaseAnalytics.getInstance(ctx).logEvent("ad_${name}_Admob_1", bundle)
    }

    fun logAdmobRewardedEvent(ctx: Context, name: String) {
        val bundle = Bundle()
        FirebaseAnalytics.getInstance(ctx).logEvent("ad_${name}_Admob_2", bundle)
    }

    fun logFBAdShowEvent(ctx: Context, name: String) {
        val bundle = Bundle()
        FirebaseAnalytics.getInstance(ctx).logEvent("ad_${name}_FB_0", bundle)
    }

    fun logFBAdClickEvent(ctx: Context, name: String) {
        val bundle = Bundle()
        FirebaseAnalytics.getInstance(ctx).logEvent("ad_${name}_FB_1", bundle)
    }

    fun logFBAdRewardedEvent(ctx: Context, name: String) {
        val bundle = Bundle()
        FirebaseAnalytics.getInstance(ctx).logEvent("ad_${name}_FB_2", bundle)
    }

}
