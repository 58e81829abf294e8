// Stand-in for Firebase Crashlytics: each recorded error goes to the log.
package com.google.firebase.crashlytics

import android.util.Log

class FirebaseCrashlytics private constructor() {

    /**
     * Firebase Crashlytics instead saves it as a non-fatal report for upload.
     */
    fun recordException(throwable: Throwable) {
        Log.w("FirebaseCrashlytics", "recordException", throwable)
    }

    companion object {
        private val instance = FirebaseCrashlytics()

        @JvmStatic
        fun getInstance(): FirebaseCrashlytics = instance
    }
}
