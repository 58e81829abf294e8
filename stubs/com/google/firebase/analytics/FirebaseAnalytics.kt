// Stand-in for Google Analytics for Firebase: each event goes to the log.
package com.google.firebase.analytics

import android.content.Context
import android.os.Bundle
import android.util.Log

class FirebaseAnalytics private constructor() {

    /**
     * This only writes to the log, while Firebase Analytics queues the event and uploads it.
     */
    fun logEvent(name: String, params: Bundle?) {
        Log.i("FirebaseAnalytics", "event $name ${params ?: ""}")
    }

    companion object {
        private val instance = FirebaseAnalytics()

        @JvmStatic
        fun getInstance(context: Context): FirebaseAnalytics = instance
    }
}
