/*
 * Holds a drawing mode stored as the name of a DrawingState constant, plus a palette color and
 * index that only the Color mode fills in. The is* checks compare that name string rather than an
 * enum value, and equality uses all three fields.
 */
package com.evrarel.pixelworld.color.data

import android.text.TextUtils

class ColorMod {
    var type: String? = null
    var color: Int = -1
    /**
     * Color and index stay -1 until the two-argument constructor or setStateColor sets them.
     */
    var index: Int = -1

    constructor()

    constructor(type: String) {
        this.type = type
    }

    constructor(color: Int, index: Int) {
        this.type = DrawingState.Color.name
        this.color = color
        this.index = index
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        // Comparing classes exactly means a subclass instance never equals a ColorMod.
        if (other?.javaClass != ColorMod::class.java) return false

        other as ColorMod

        if (color != other.color) return false
        if (index != other.index) return false
        if (type != other.type) return false

        return true
    }

    override fun hashCode(): Int {
        var result = type?.hashCode() ?: 0
        result = 31 * result + color
        result = 31 * result + index
        return result
    }


    fun setStateColor(color: Int, index: Int) {
        type = DrawingState.Color.name
        this.color = color
        this.index = index
    }

    fun isColorFill(): Boolean {
        // TextUtils.equals accepts a null type and then returns false.
        return TextUtils.equals(DrawingState.Color.name, type)
    }

    fun isBucket(): Boolean {
        return TextUtils.equals(DrawingState.Bucket.name, type)
    }

    fun isBrush(): Boolean {
        return TextUtils.equals(DrawingState.Brush.name, type)
    }

    fun isWand(): Boolean {
        return TextUtils.equals(DrawingState.Wand.name, type)
    }

    fun isMagicBrush(): Boolean {
        return TextUtils.equals(DrawingState.MagicBrush.name, type)
    }

    enum class DrawingState {
        None,
        Eraser,
        Color,
        Bucket,
        Brush,
        Wand,
        MagicBrush
    }
}
