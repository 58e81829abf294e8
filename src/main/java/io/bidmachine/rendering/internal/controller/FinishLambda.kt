/*
 * A suspend function object that looks up component id on the controller and, if it is an instance
 * of type, posts a FinishCallbackTask to TaskRunner rather than calling it inline.
 */
package io.bidmachine.rendering.internal.controller

import core.TaskRunner
import kotlinx.coroutines.CoroutineScope

class FinishLambda(
    private val element: AdController,
    private val id: String,
    private val tag: String,
    private val type: Class<*>,
    private val message: String
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        val callback = element.findComponent(id)
        // Lookup happens when invoked, not when built; null reports missing with tag and id, a
        // wrong type reports a mismatch, and neither posts.
        when {
            callback == null -> AdController.reportMissing(element, tag, id)
            !type.isInstance(callback) -> AdController.reportTypeMismatch(element, tag, id, message)
            type.isInstance(callback) -> {
                TaskRunner.post(
                    FinishCallbackTask(callback)
                )
            }
        }
    }
}
