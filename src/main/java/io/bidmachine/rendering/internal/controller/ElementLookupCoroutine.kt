package io.bidmachine.rendering.internal.controller

import core.TaskDispatcher
import java.lang.Class

/**
 * Looks up the element registered under [key] and dispatches the action if it has the expected type.
 */
class ElementLookupCoroutine(
    private val controller: AdController,
    private val key: String,
    private val source: String,
    private val expectedType: Class<*>,
    private val failure: String
) {
    /**
     * Each run ends one of three ways: a missing key reports not found, a wrong type reports
     * failure, and only a matching element gets a close task dispatched.
     */
    fun run() {
        val element = controller.findElement(key)
        if (element == null) {
            AdController.reportNotFound(controller, source, key)
            return
        }
        if (expectedType.isInstance(element)) {
            if (expectedType.isInstance(element)) {
                TaskDispatcher.dispatch(ControllerCloseCallbackTask(element))
            }
            return
        }
        AdController.reportWrongType(controller, source, key, failure)
    }
}
