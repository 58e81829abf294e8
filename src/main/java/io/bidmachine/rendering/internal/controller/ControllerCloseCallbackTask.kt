/*
 * Casts the stored callback to AdElement and calls its close method; other types fail the cast.
 */
package io.bidmachine.rendering.internal.controller

import io.bidmachine.rendering.internal.AdElement
import io.bidmachine.rendering.internal.SafeRunnable

class ControllerCloseCallbackTask(private val callback: Any) : SafeRunnable {

    override fun onRun() {
        (callback as AdElement).close()
    }

}
