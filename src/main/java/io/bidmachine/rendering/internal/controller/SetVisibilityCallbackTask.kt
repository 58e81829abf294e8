/*
 * Casts the callback to ElementView and calls setVisible with the stored flag; other types fail
 * the cast.
 */
package io.bidmachine.rendering.internal.controller

import core.ElementView
import io.bidmachine.rendering.internal.SafeRunnable

class SetVisibilityCallbackTask(
    private val callback: Any,
    private val visibility: Boolean
) : SafeRunnable {

    override fun onRun() {
        (callback as ElementView).setVisible(
            visibility
        )
    }

}
