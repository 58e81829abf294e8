/*
 * A suspend function object that finds component id on the controller and, when it is an instance
 * of type, posts a SetProgressCallbackTask to TaskRunner.
 */
package io.bidmachine.rendering.internal.controller

import core.TaskRunner
import kotlinx.coroutines.CoroutineScope

class SetProgressLambda(
    private val element: AdController,
    private val id: String,
    private val tag: String,
    private val type: Class<*>,
    private val message: String,
    private val position: Long,
    private val duration: Long,
    private val speed: Float
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        val callback = element.findComponent(id)
        // The component is resolved when invoked, not when built; null reports missing with tag
        // and id, a wrong type reports a mismatch with message.
        when {
            callback == null -> AdController.reportMissing(element, tag, id)
            !type.isInstance(callback) -> AdController.reportTypeMismatch(element, tag, id, message)
            type.isInstance(callback) -> {
                // Position, duration and speed are the values captured at construction, passed
                // through with no scaling or range check.
                TaskRunner.post(
                    SetProgressCallbackTask(
                        callback,
                        position,
                        duration,
                        speed
                    )
                )
            }
        }
    }
}
