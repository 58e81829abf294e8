/*
 * Starts analytics, bootstrap and Realm when the process starts, and, as an uncaught-exception
 * handler, records the crash, schedules a relaunch of LaunchActivity and kills the process. The
 * native library loads in the instance initializer, so the two external key getters work only
 * after construction.
 */
package com.evrarel.pixelworld

import android.app.AlarmManager
import android.app.Application
import android.app.PendingIntent
import android.content.Context
import android.content.Intent

import androidx.multidex.MultiDex

import com.evrarel.pixelworld.utils.DoEventsLogger
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.safedk.android.internal.DexBridge
import com.safedk.android.utils.Logger

import io.realm.Realm

import bootstrap.AppBootstrap

import errors.ErrorHooks

class GodApp : Application(), Thread.UncaughtExceptionHandler {

    lateinit var mFirebaseAnalytics: FirebaseAnalytics

    lateinit var mDoAnalytice: DoEventsLogger

    external fun getShareSecretKey(): String

    external fun getShareAppKey(): String

    init {
        System.loadLibrary("native-lib")
    }

    override fun attachBaseContext(base: Context) {
        super.attachBaseContext(base)
        // Runs in attachBaseContext, before onCreate, so classes in secondary dex files can load
        // by the time onCreate uses them.
        MultiDex.install(this)
    }

    override fun onCreate() {
        Logger.d("SafeDK|SafeDK: App> Lcom/evrarel/pixelworld/GodApp;->onCreate()V")
        DexBridge.appClassOnCreateBefore(this)
        super.onCreate()

        // Both lateinit fields are set only here; reading them before onCreate throws
        // UninitializedPropertyAccessException.
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this)
        mDoAnalytice = DoEventsLogger.newLogger(this)

        AppBootstrap.initialize(this)
        Realm.init(this)

        // Ignore errors that reach the global error handler.
        ErrorHooks.setErrorHandler {  }

    }


    override fun uncaughtException(thread: Thread, ex: Throwable?) {
        // A null Throwable skips the Crashlytics record but still relaunches and kills the
        // process.
        ex?.let {
            FirebaseCrashlytics.getInstance().recordException(ex)
        }
        // Relaunch the app one second from now, then kill this process.
        val pendingIntent = Intent(applicationContext, LaunchActivity::class.java).run {
            // CLEAR_TASK only works together with NEW_TASK; together they start LaunchActivity in
            // a fresh task, with older activities cleared.
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
            putExtra("ARGS_EXIT_APP", true)
            PendingIntent.getActivity(applicationContext, 0, this, PendingIntent.FLAG_IMMUTABLE)
        }
        val mgr = getSystemService(Context.ALARM_SERVICE) as AlarmManager
        // The system holds the alarm, so it outlives the kill below; RTC does not wake a sleeping
        // device, so the relaunch can come later than one second.
        mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 1000, pendingIntent);
        android.os.Process.killProcess(android.os.Process.myPid())
    }
}
