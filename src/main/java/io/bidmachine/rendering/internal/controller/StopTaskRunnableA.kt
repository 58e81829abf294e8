/*
 * Stops the held task handle when run, casting it to TaskHandle only at that point.
 */
package io.bidmachine.rendering.internal.controller

import io.bidmachine.rendering.internal.SafeRunnable
import io.bidmachine.rendering.internal.TaskHandle

class StopTaskRunnableA(private val taskHandle: Any) : SafeRunnable {
    override fun onRun() {
        (taskHandle as TaskHandle).stop()
    }
}
