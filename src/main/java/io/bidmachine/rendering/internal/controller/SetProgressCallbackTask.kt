/*
 * Casts the callback to Pausable and forwards position, duration and speed unchanged to
 * onProgress; other types fail the cast.
 */
package io.bidmachine.rendering.internal.controller

import io.bidmachine.rendering.internal.Pausable
import io.bidmachine.rendering.internal.SafeRunnable

class SetProgressCallbackTask(
    private val callback: Any,
    private val position: Long,
    private val duration: Long,
    private val speed: Float
) : SafeRunnable {

    override fun onRun() {
        (callback as Pausable).onProgress(position, duration, speed)
    }

}
