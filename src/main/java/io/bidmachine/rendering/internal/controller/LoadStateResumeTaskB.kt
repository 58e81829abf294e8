/*
 * Calls applyState(true) on the stored view; LoadStateResumeTask is the same with false.
 */
package io.bidmachine.rendering.internal.controller

import core.ElementView
import io.bidmachine.rendering.internal.SafeRunnable

internal class LoadStateResumeTaskB(private val callback: ElementView) : SafeRunnable {

    override fun onRun() {
        callback.applyState(true)
    }
}
