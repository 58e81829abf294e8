/*
 * Tracks one palette color with its gray counterpart and two counters. It converts them to and
 * from a JSONObject using the companion keys.
 */
package com.evrarel.pixelworld.bean

import android.graphics.Color
import org.json.JSONException
import org.json.JSONObject

class ColorPaint {

    var color = Color.TRANSPARENT
    var grayColor = Color.TRANSPARENT
    var count = 0
    var rightCount = 0

    /**
     * True only when count equals rightCount, so a paint made with the two-argument constructor
     * (both counters 0) already reports completed.
     */
    val completed : Boolean
        get() = count == rightCount

    constructor(color: Int, grayColor: Int) {
        this.color = color
        this.grayColor = grayColor
    }

    constructor(color: Int, grayColor: Int, count: Int, rightCount: Int) {
        this.color = color
        this.grayColor = grayColor
        this.count = count
        this.rightCount = rightCount
    }

    /**
     * Missing keys read as 0 through optInt, so an absent color becomes 0, the same value as
     * Color.TRANSPARENT.
     */
    constructor(itemJsonObject: JSONObject) {
        color = itemJsonObject.optInt(KEY_PAINT_COLOR)
        grayColor = itemJsonObject.optInt(KEY_GRAY_COLOR)
        count = itemJsonObject.optInt(KEY_COUNT)
        rightCount = itemJsonObject.optInt(KEY_RIGHT_COUNT)
    }

    /**
     * Writes the same four keys the JSONObject constructor reads, so the result can be passed
     * straight back into that constructor.
     */
    @Throws(JSONException::class)
    fun toJsonObject() : JSONObject {
        val json = JSONObject()
        json.putOpt(KEY_PAINT_COLOR, color)
        json.putOpt(KEY_GRAY_COLOR, grayColor)
        json.putOpt(KEY_COUNT, count)
        json.putOpt(KEY_RIGHT_COUNT, rightCount)

        return json
    }

    companion object {
        const val KEY_PAINT_COLOR = "color"
        const val KEY_GRAY_COLOR = "grayColor"
        const val KEY_COUNT = "count"
        const val KEY_RIGHT_COUNT = "rightCount"
    }
}
