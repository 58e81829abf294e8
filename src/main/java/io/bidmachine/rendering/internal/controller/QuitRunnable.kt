/*
 * Makes the held object quit when run, after casting it to Quittable.
 */
package io.bidmachine.rendering.internal.controller

import core.Quittable
import io.bidmachine.rendering.internal.SafeRunnable

class QuitRunnable(private val quitter: Any) : SafeRunnable {
    override fun onRun() {
        (quitter as Quittable).quit()
    }
}
