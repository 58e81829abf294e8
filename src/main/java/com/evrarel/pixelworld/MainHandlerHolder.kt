/*
 * Lazily builds a main-looper Handler for subclasses and lets them post delayed blocks keyed by a
 * what id. A new post replaces any pending one with the same id.
 */
package com.evrarel.pixelworld

import android.os.Handler
import android.os.Looper
import android.os.Message

abstract class MainHandlerHolder {
    /**
     * Created on first use, so constructing a subclass does not build the Handler.
     */
    private val handler: Lazy<Handler> = lazy { createHandler() }

    protected fun getHandler() = handler.value

    protected open fun onMessage(msg: Message) {

    }

    private fun createHandler(): Handler {
        return Handler(Looper.getMainLooper()) { msg ->

            // Errors thrown while handling a message are ignored
            try {
                onMessage(msg)
            } catch (e: Throwable) {

            }

            // Returning true marks every message reaching this callback as handled.
            true
        }
    }

    private fun runBlock(block: () -> Unit) {
        block.invoke()
    }

    protected fun postBlock(what: Int, delay: Long, block: () -> Unit) {
        // Posting what=1 twice within the delay runs only the second block.
        handler.value.removeMessages(what)

        // Android's Handler runs a message's Runnable directly, so these blocks never reach
        // onMessage.
        val msg = Message.obtain(getHandler(), Runnable {
            runBlock(block)
        })

        msg.what = what

        handler.value.sendMessageDelayed(msg, delay)
    }
}
