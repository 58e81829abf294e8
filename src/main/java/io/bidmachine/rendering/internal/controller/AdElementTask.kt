/*
 * Runs an ad element as a task; any Throwable from its execute call goes to ErrorReporter instead
 * of propagating.
 */
package io.bidmachine.rendering.internal.controller

import io.bidmachine.rendering.internal.AdElement
import io.bidmachine.rendering.internal.ErrorReporter
import task.BaseTask

class AdElementTask(private val adElement: AdElement) : BaseTask() {
    override fun execute() {
        try {
            adElement.execute()
        } catch (error: Throwable) {
            ErrorReporter.report(error)
        }
    }
}
