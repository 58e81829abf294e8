/*
 * Extension helpers that build Firebase event parameter bundles and reach the two analytics
 * loggers held by the GodApp application instance.
 */
package com.evrarel.pixelworld.utils

import android.os.Bundle
import com.evrarel.pixelworld.GodApp
import com.google.firebase.analytics.FirebaseAnalytics
import helper.ContextHelper

fun Any.getAnalyticsBundle(vararg params: Pair<String, Any>): Bundle {
    val bundle = Bundle()
    params.forEach {
        val key = it.first
        val value = it.second
        // Only String, Int and Boolean values are copied, and values of any other type are
        // skipped. A repeated key keeps the last value.
        when(value) {
            is String -> {
                bundle.putString(key, value)
            }
            is Int -> {
                bundle.putInt(key, value)
            }
            is Boolean -> {
                bundle.putBoolean(key, value)
            }
        }
    }

    return bundle
}

val Any.doAnalytics: DoEventsLogger
    get() {
        // The cast throws if the resolved application is not a GodApp.
        val app = ContextHelper.getApplication(this) as GodApp
        return app.mDoAnalytice
    }

val Any.firebaseAnalytics: FirebaseAnalytics
    get() {
        val app = ContextHelper.getApplication(this) as GodApp
        return app.mFirebaseAnalytics
    }
