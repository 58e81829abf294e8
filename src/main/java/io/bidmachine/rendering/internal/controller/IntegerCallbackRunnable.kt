/*
 * Passes a possibly null integer to the held callback, cast to IntegerCallback only when run.
 */
package io.bidmachine.rendering.internal.controller

import io.bidmachine.rendering.internal.IntegerCallback
import io.bidmachine.rendering.internal.SafeRunnable

class IntegerCallbackRunnable(private val callback: Any, private val value: Int?) : SafeRunnable {
    override fun onRun() {
        (callback as IntegerCallback).onResult(value)
    }
}
