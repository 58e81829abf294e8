/*
 * Casts the callback to IntegerCallback and passes the stored value, null included, to onValue.
 */
package io.bidmachine.rendering.internal.controller

import io.bidmachine.rendering.internal.IntegerCallback
import io.bidmachine.rendering.internal.SafeRunnable

class SetVolumeCallbackTask(
    private val callback: Any,
    private val value: Int?
) : SafeRunnable {

    override fun onRun() {
        (callback as IntegerCallback).onValue(value)
    }
}
