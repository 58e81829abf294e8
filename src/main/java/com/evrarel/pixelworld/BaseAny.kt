/*
 * Gives subclasses a Handler on the main looper that is created on first use and forwards messages
 * to handleMessage, swallowing any exception thrown there.
 */
package com.evrarel.pixelworld

import android.os.Handler
import android.os.Looper
import android.os.Message

abstract class BaseAny {

    protected val handler by lazy {
        Handler(Looper.getMainLooper(), Handler.Callback {
            try {
                handleMessage(it)
            } catch (e: Throwable) {
            }
            true
        })
    }

    protected open fun handleMessage(msg: Message) {}

    protected fun scheduleBlock(what: Int, delayMillis: Long, block: () -> Unit) {
        // Drops any pending message with the same what, so only the latest block runs.
        handler.removeMessages(what)
        val msg = Message.obtain(handler, block)
        msg.what = what
        handler.sendMessageDelayed(msg, delayMillis)
    }
}
