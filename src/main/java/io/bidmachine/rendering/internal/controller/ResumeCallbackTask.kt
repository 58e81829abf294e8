/*
 * Casts the callback to ActionListener and calls onAction; other types fail the cast.
 */
package io.bidmachine.rendering.internal.controller

import io.bidmachine.rendering.internal.ActionListener
import io.bidmachine.rendering.internal.SafeRunnable

class ResumeCallbackTask(private val callback: Any) : SafeRunnable {

    override fun onRun() {
        (callback as ActionListener).onAction()
    }
}
