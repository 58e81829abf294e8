/*
 * Calls applyState(false) on the stored view; LoadStateResumeTaskB is the same with true.
 */
package io.bidmachine.rendering.internal.controller

import core.ElementView
import io.bidmachine.rendering.internal.SafeRunnable

internal class LoadStateResumeTask(private val callback: ElementView) : SafeRunnable {

    override fun onRun() {
        callback.applyState(false)
    }

}
