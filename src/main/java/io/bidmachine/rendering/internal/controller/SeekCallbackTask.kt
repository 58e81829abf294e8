/*
 * Casts the callback to Seekable and calls seekTo with the stored position; other types fail the
 * cast.
 */
package io.bidmachine.rendering.internal.controller

import io.bidmachine.rendering.internal.SafeRunnable
import io.bidmachine.rendering.internal.Seekable

class SeekCallbackTask(private val callback: Any, private val position: Long) : SafeRunnable {

    override fun onRun() {
        (callback as Seekable).seekTo(position)
    }
}
