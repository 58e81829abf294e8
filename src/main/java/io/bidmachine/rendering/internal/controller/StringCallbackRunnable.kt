/*
 * Passes a possibly null string to the held callback, cast to StringCallback only when run.
 */
package io.bidmachine.rendering.internal.controller

import io.bidmachine.rendering.internal.SafeRunnable
import io.bidmachine.rendering.internal.StringCallback

class StringCallbackRunnable(private val callback: Any, private val value: String?) : SafeRunnable {
    override fun onRun() {
        (callback as StringCallback).onResult(value)
    }
}
