/*
 * Casts the stored callback to FinishListener and calls onFinish; other types fail the cast.
 */
package io.bidmachine.rendering.internal.controller

import io.bidmachine.rendering.internal.FinishListener
import io.bidmachine.rendering.internal.SafeRunnable

class FinishCallbackTask(private val callback: Any) : SafeRunnable {

    override fun onRun() {
        (callback as FinishListener).onFinish()
    }
}
