/*
 * Ignores its Boolean argument and dismisses the presenter found on the controller, doing nothing
 * when none is found.
 */
package io.bidmachine.rendering.internal.controller

import io.bidmachine.rendering.internal.SafeCallback

class PresentedDismissListener internal constructor(
    private val element: AdController
) : SafeCallback<Boolean> {

    override fun onExecute(argument: Boolean) {
        val adObject = element.findPresenter()
        adObject?.dismiss()
    }

}
