/*
 * Converts a bitmap to grayscale through a native routine, whose library loads when the object is
 * first used.
 */
package com.cyroren.colour.utils

import android.graphics.Bitmap

object ImageProcessor {

    init {
        System.loadLibrary("image-processor")
    }

    fun toGrayscale(bitmap: Bitmap): Bitmap {
        // The copy is an immutable ARGB_8888 bitmap, and the `!!` throws if the copy fails.
        val safeBitmap = bitmap.copy(Bitmap.Config.ARGB_8888, false)!!
        return convertToGray(safeBitmap)
    }

    private external fun convertToGray(bitmap: Bitmap): Bitmap

}
