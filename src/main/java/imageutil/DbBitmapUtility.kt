/*
 * Rounds chosen corners of a bitmap. It paints an opaque mask on a transparent canvas, then draws
 * the bitmap through it so only masked pixels survive.
 */
package imageutil

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.Rect
import android.graphics.RectF

/**
 * Bitmap helpers for the townlet thumbnails.
 */
object DbBitmapUtility {
    /**
     * These are bit flags combined with or. CORNER_TOP_LEFT or CORNER_BOTTOM_RIGHT is 9, which
     * rounds those two corners and leaves the other two square.
     */
    const val CORNER_TOP_LEFT = 1
    const val CORNER_TOP_RIGHT = 2
    const val CORNER_BOTTOM_LEFT = 4
    const val CORNER_BOTTOM_RIGHT = 8

    /**
     * Returns a copy of bitmap with the corners named in the corners mask rounded by radius px;
     * 15 rounds all four. The input is left as it is.
     */
    fun toRoundCorner(bitmap: Bitmap, radius: Int, corners: Int): Bitmap {
        // ARGB_8888 gives the output an alpha channel, so the cut corners stay transparent
        // whatever the input's format.
        val output = Bitmap.createBitmap(bitmap.width, bitmap.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(output)
        val paint = Paint(Paint.ANTI_ALIAS_FLAG)
        val w = bitmap.width.toFloat()
        val h = bitmap.height.toFloat()
        val r = radius.toFloat()
        canvas.drawRoundRect(RectF(0f, 0f, w, h), r, r, paint)
        // Corners left out of the mask are filled square again.
        if (corners and CORNER_TOP_LEFT == 0) canvas.drawRect(0f, 0f, r, r, paint)
        if (corners and CORNER_TOP_RIGHT == 0) canvas.drawRect(w - r, 0f, w, r, paint)
        if (corners and CORNER_BOTTOM_LEFT == 0) canvas.drawRect(0f, h - r, r, h, paint)
        if (corners and CORNER_BOTTOM_RIGHT == 0) canvas.drawRect(w - r, h - r, w, h, paint)
        // SRC_IN keeps the bitmap only where the mask is already painted, which is why the mask
        // must be drawn first.
        paint.xfermode = PorterDuffXfermode(PorterDuff.Mode.SRC_IN)
        val rect = Rect(0, 0, bitmap.width, bitmap.height)
        canvas.drawBitmap(bitmap, rect, rect, paint)
        return output
    }
}
