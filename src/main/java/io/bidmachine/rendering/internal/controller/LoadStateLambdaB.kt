/*
 * Like LoadStateLambda but posts LoadStateCallbackTaskB, which passes true to changeState.
 */
package io.bidmachine.rendering.internal.controller

import core.TaskRunner
import kotlinx.coroutines.CoroutineScope

class LoadStateLambdaB(
    private val element: AdController,
    private val id: String,
    private val tag: String,
    private val type: Class<*>,
    private val message: String,
    private val other: AdController,
    private val value: Int?
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        val callback = element.findComponent(id)
        when {
            // Null reports missing and a wrong type reports a mismatch, both against element, with
            // tag, id and message; nothing is posted.
            callback == null -> AdController.reportMissing(element, tag, id)
            !type.isInstance(callback) -> AdController.reportTypeMismatch(element, tag, id, message)
            type.isInstance(callback) -> {
                // The component comes from element, while the posted task gets other and value
                // unchanged.
                TaskRunner.post(
                    LoadStateCallbackTaskB(callback, other, value)
                )
            }
        }
    }
}
