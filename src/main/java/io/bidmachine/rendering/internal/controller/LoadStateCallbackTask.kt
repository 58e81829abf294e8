/*
 * Treats the callback as an ElementView and asks AdController to change its state, passing a
 * LoadStateResumeTask for that view.
 */
package io.bidmachine.rendering.internal.controller

import core.ElementView
import io.bidmachine.rendering.internal.SafeRunnable

class LoadStateCallbackTask(
    private val callback: Any,
    private val element: AdController,
    private val value: Int?
) : SafeRunnable {

    override fun onRun() {
        val finishCallback = callback as ElementView
        // Third argument is false; the fourth is value != null, so 0 gives true and null gives
        // false.
        AdController.changeState(
            element,
            finishCallback,
            false,
            value != null,
            LoadStateResumeTask(finishCallback)
        )
    }
}
