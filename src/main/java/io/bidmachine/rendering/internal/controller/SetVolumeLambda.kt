/*
 * A suspend function object that finds component id on the controller and, if it is an instance of
 * type, posts a SetVolumeCallbackTask to TaskRunner.
 */
package io.bidmachine.rendering.internal.controller

import core.TaskRunner
import kotlinx.coroutines.CoroutineScope

class SetVolumeLambda(
    private val element: AdController,
    private val id: String,
    private val tag: String,
    private val type: Class<*>,
    private val message: String,
    private val value: Int?
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        val callback = element.findComponent(id)
        // Lookup runs at invoke time; null reports missing, a wrong type reports a mismatch, and a
        // null value is still posted.
        when {
            callback == null -> AdController.reportMissing(element, tag, id)
            !type.isInstance(callback) -> AdController.reportTypeMismatch(element, tag, id, message)
            type.isInstance(callback) -> {
                TaskRunner.post(
                    SetVolumeCallbackTask(callback, value)
                )
            }
        }
    }
}
