/*
 * A reusable cell pointer: set() allocates the Point only on first use, and clear() keeps the
 * Point but marks it empty.
 */
package com.evrarel.pixelworld.color.data

import android.graphics.Point

/**
 * The cell a touch landed on: loc holds the cell's column and row, and null or -1 in either
 * coordinate means no cell.
 */
class ColorAnchor(var loc: Point? = null) {

    fun set(x: Int, y: Int) {
        val point = loc ?: Point().also { loc = it }
        point.set(x, y)
    }

    fun clear() {
        loc?.set(-1, -1)
    }
}
