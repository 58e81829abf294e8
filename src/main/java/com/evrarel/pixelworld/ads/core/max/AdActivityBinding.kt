/*
 * Two extension functions use reflection to overwrite the WeakReference-typed fields of the
 * MaxInterstitialAd and MaxRewardedAd classes with a fresh reference to the given activity. Each
 * scans only its own class's declared fields, not its superclasses. The receiver instance is never
 * read, and the two functions share no state, so they can be called in any order or more than
 * once.
 */
package com.evrarel.pixelworld.ads.core.max

import android.app.Activity
import com.applovin.mediation.ads.MaxInterstitialAd
import com.applovin.mediation.ads.MaxRewardedAd
import java.lang.ref.WeakReference

// Points every WeakReference field of the ad class at the given activity.
fun MaxInterstitialAd.bindActivityToInterstitial(activity: Activity) {
    // Any reflection error is printed and swallowed, so it never reaches the caller.
    try {
        val fields =
            MaxInterstitialAd::class.java.declaredFields
        for (field in fields) {
            // This is required before a private field can be written, and it is set on every
            // field, whether it matches or not.
            field.isAccessible = true
            // Fields are matched by the name of their declared type.
            val tag = field.type.toString()
            if (tag.contains("java.lang.ref.WeakReference")) {
                // A null receiver accesses the field as static. Each match gets a new
                // WeakReference, which does not keep the activity alive.
                field[null] = WeakReference(activity)
            }
        }
    } catch (e: Throwable) {
        e.printStackTrace()
    }
}

// Points every WeakReference field of the ad class at the given activity.
fun MaxRewardedAd.bindActivityToRewarded(activity: Activity) {
    try {
        // This is the same scan as the interstitial version, run over the rewarded class.
        val fields = MaxRewardedAd::class.java.declaredFields
        for (field in fields) {
            field.isAccessible = true
            val tag = field.type.toString()
            if (tag.contains("java.lang.ref.WeakReference")) {
                field[null] = WeakReference(activity)
            }
        }
    } catch (e: Throwable) {
        e.printStackTrace()
    }
}
