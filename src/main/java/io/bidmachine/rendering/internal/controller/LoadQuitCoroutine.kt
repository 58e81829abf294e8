package io.bidmachine.rendering.internal.controller

import core.TaskDispatcher
import java.lang.Class

/**
 * Looks up the element registered under [key] and makes it quit if it has the expected type.
 */
class LoadQuitCoroutine(
    private val controller: AdController,
    private val key: String,
    private val source: String,
    private val expectedType: Class<*>,
    private val failure: String
) {
    /**
     * Each run ends one of three ways: a not-found report, a wrong-type report carrying failure,
     * or a dispatched quit of the matching element.
     */
    fun run() {
        val element = controller.findElement(key)
        if (element == null) {
            AdController.reportNotFound(controller, source, key)
            return
        }
        if (expectedType.isInstance(element)) {
            if (expectedType.isInstance(element)) {
                TaskDispatcher.dispatch(QuitRunnable(element))
            }
            return
        }
        AdController.reportWrongType(controller, source, key, failure)
    }
}
