/*
 * Pauses the held object on run, casting it from Any to Pausable only then.
 */
package io.bidmachine.rendering.internal.controller

import io.bidmachine.rendering.internal.Pausable
import io.bidmachine.rendering.internal.SafeRunnable

class PausableRunnableC(private val pausable: Any) : SafeRunnable {
    override fun onRun() {
        (pausable as Pausable).pause()
    }
}
