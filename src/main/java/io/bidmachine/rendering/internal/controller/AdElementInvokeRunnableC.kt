/*
 * Releases the held ad element on run, casting it from Any to AdElement only then.
 */
package io.bidmachine.rendering.internal.controller

import io.bidmachine.rendering.internal.SafeRunnable
import io.bidmachine.rendering.internal.AdElement

class AdElementInvokeRunnableC(private val adElement: Any) : SafeRunnable {
    override fun onRun() {
        (adElement as AdElement).release()
    }
}
