package com.evrarel.pixelworld.utils

import android.content.Context
import android.os.Bundle
import com.google.firebase.analytics.FirebaseAnalytics

/**
 * Sends analytics events to Firebase Analytics for the given context. Each log method returns this
 * same logger so calls can be chained, and newLogger just constructs one.
 */
open class DoEventsLogger(var context: Context) {

    fun logEvent(eventName: String, parameters: Bundle?): DoEventsLogger {
        FirebaseAnalytics.getInstance(context).logEvent(eventName, parameters)
        return this
    }

    fun logEventFacebook(eventName: String, parameters: Bundle?): DoEventsLogger {
        return this
    }

    companion object {

        fun newLogger(context: Context): DoEventsLogger {
            return DoEventsLogger(context)
        }
    }
}
