package com.evrarel.pixelworld.utils

import android.content.Context
import android.os.Bundle

open class DoEventsLogger(var context: Context) {

    /**
     * Returns this so calls can be chained.
     */
    fun logEvent(eventName: String, parameters: Bundle?): DoEventsLogger {
        getFirebaseAnalytics(this).logEvent(eventName, parameters)
        return this
    }

    /**
     * Logs nothing; it only returns this for chaining.
     */
    fun logEventFacebook(eventName: String, parameters: Bundle?): DoEventsLogger {
        return this
    }

    companion object {

        fun newLogger(context: Context): DoEventsLogger {
            return DoEventsLogger(context)
        }
    }
}
