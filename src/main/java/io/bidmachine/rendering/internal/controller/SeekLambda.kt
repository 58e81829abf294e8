/*
 * A suspend function object that finds component id on the controller and, if it is an instance of
 * type, posts a SeekCallbackTask carrying position to TaskRunner.
 */
package io.bidmachine.rendering.internal.controller

import core.TaskRunner
import kotlinx.coroutines.CoroutineScope

class SeekLambda(
    private val element: AdController,
    private val id: String,
    private val tag: String,
    private val type: Class<*>,
    private val message: String,
    private val position: Long
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        val callback = element.findComponent(id)
        // Lookup runs at invoke time; null reports missing, a wrong type reports a mismatch with
        // message, and neither case posts.
        when {
            callback == null -> AdController.reportMissing(element, tag, id)
            !type.isInstance(callback) -> AdController.reportTypeMismatch(element, tag, id, message)
            type.isInstance(callback) -> {
                TaskRunner.post(
                    SeekCallbackTask(callback, position)
                )
            }
        }
    }
}
