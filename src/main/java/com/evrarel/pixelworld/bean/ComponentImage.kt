/*
 * Wraps a DrawWork with a Rect and a Point, both created empty (all zeros).
 */
package com.evrarel.pixelworld.bean

import android.graphics.Point
import android.graphics.Rect

class ComponentImage(val work: DrawWork) {

    val rect: Rect? = Rect()

    val offset: Point? = Point()

}
