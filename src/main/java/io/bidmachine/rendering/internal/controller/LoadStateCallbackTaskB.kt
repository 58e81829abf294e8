/*
 * Same as LoadStateCallbackTask but passes true to changeState and resumes with a
 * LoadStateResumeTaskB.
 */
package io.bidmachine.rendering.internal.controller

import core.ElementView
import io.bidmachine.rendering.internal.SafeRunnable

class LoadStateCallbackTaskB(
    private val callback: Any,
    private val element: AdController,
    private val value: Int?
) : SafeRunnable {

    override fun onRun() {
        val finishCallback = callback as ElementView
        // Fourth argument is whether value is non-null: 5 or 0 give true, null gives false.
        AdController.changeState(
            element,
            finishCallback,
            true,
            value != null,
            LoadStateResumeTaskB(
                finishCallback
            )
        )
    }
}
