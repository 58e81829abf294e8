/*
 * A fixed-size float array filled with x,y pairs from a write cursor. Unused slots hold -100000.
 * clear allocates a new array refilled with that value, while reset only rewinds the cursor, so
 * old pairs stay until they are overwritten.
 */
package com.evrarel.pixelworld.color.data

import android.graphics.RectF
import java.util.Arrays

class PointArray(private val mSize: Int) {

    lateinit var value: FloatArray
        private set

    private var index: Int = 0

    init {
        clear()
    }

    fun append(rect: RectF) {
        // Once the cursor reaches the end, further appends are ignored.
        if (index >= value.size) return
        value[index] = rect.centerX()
        value[index + 1] = rect.centerY()
        index += 2
    }

    fun append(pointX: Float, pointY: Float) {
        if (index >= value.size) return
        value[index] = pointX
        value[index + 1] = pointY
        index += 2
    }

    fun clear() {
        index = 0
        value = FloatArray(mSize)
        for (i in 0 until mSize) {
            value[i] = -100000f
        }
    }

    /**
     * Later appends overwrite old pairs from the start, and entries past the new cursor keep stale
     * values.
     */
    fun reset() {
        index = 0
    }

    override fun toString(): String {
        return Arrays.toString(value)
    }
}
