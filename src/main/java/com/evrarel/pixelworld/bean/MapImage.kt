/*
 * Pairs a bitmap with its DrawMap and an empty offset and rect.
 */
package com.evrarel.pixelworld.bean

import android.graphics.Bitmap
import android.graphics.Point
import android.graphics.Rect

class MapImage(val bitmap: Bitmap, val map: DrawMap) {
    val offset: Point? = Point()
    val rect: Rect? = Rect()
}
