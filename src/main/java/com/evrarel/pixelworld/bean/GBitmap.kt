/*
 * Pairs two nullable bitmaps, bitmap and gBitmap, both null until set.
 */
package com.evrarel.pixelworld.bean

import android.graphics.Bitmap

class GBitmap {
    var bitmap : Bitmap? = null
    var gBitmap: Bitmap? = null
}
