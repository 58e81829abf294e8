package io.bidmachine.rendering.internal.controller

import core.TaskDispatcher
import java.lang.Class

/**
 * Looks up the element registered under [key] and passes [value] to it if it has the expected type.
 */
class LoadIntegerCoroutine(
    private val controller: AdController,
    private val key: String,
    private val source: String,
    private val expectedType: Class<*>,
    private val failure: String,
    private val value: Int?
) {
    /**
     * A missing key reports not found and a wrong type reports failure. Only a matching element
     * receives value, possibly null, through a dispatched callback.
     */
    fun run() {
        val element = controller.findElement(key)
        if (element == null) {
            AdController.reportNotFound(controller, source, key)
            return
        }
        if (expectedType.isInstance(element)) {
            if (expectedType.isInstance(element)) {
                TaskDispatcher.dispatch(IntegerCallbackRunnable(element, value))
            }
            return
        }
        AdController.reportWrongType(controller, source, key, failure)
    }
}
