/*
 * Draws two cloud images scaled to cover the screen, with the right image shifted right by
 * cloudOffset and the left image shifted left by the same amount. Both bitmaps are loaded
 * synchronously in init, and their size and the screen size fix the scale once. Drawing stops
 * while either bitmap is missing or recycled. The view measures to the full screen unless both
 * measure specs are exact.
 */
package com.evrarel.pixelworld.ui.widget

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.PaintFlagsDrawFilter
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View
import app.bitmap.BitmapManagerProvider
import com.evrarel.pixelworld.utils.BitmapUtil

class AutoAnimView(context: Context, attrs: AttributeSet?): View(context, attrs) {
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)

    private var animEnabled = true
    private var leftCloudBitmap: Bitmap? = null
    private var rightCloudBitmap: Bitmap? = null
    private var cloudOffset = 0f
    private var bitmapWidth = 0
    private var bitmapHeight = 0
    private var screenWidth = 0
    private var screenHeight = 0
    private var cloudScale = 1f

    init {
        leftCloudBitmap = BitmapManagerProvider.getFromView(this).loadAssetSync("loading/cloud_open_l.png")
        rightCloudBitmap = BitmapManagerProvider.getFromView(this).loadAssetSync("loading/cloud_open_r.png")

        // Only the left bitmap's size is read, and both images are drawn at that size. The !!
        // throws if the left load returned null.
        bitmapWidth = leftCloudBitmap!!.width
        bitmapHeight = leftCloudBitmap!!.height
        screenWidth = BitmapUtil.getWidthPixels()
        screenHeight = BitmapUtil.getHeightPixels()

        // Scale the clouds so they cover the whole screen
        val heightScale = screenHeight.toFloat() / bitmapHeight
        val widthScale = screenWidth.toFloat() / bitmapWidth
        // For a 1080x1920 screen and a 540x1280 bitmap, the height ratio is 1.5 and the width
        // ratio is 2.0. The larger, 2.0, is kept, giving 1080x2560, which overflows vertically
        // instead of leaving a gap.
        cloudScale = if (heightScale > widthScale) heightScale else widthScale
    }

    override fun onDraw(canvas: Canvas) {
        // isRecycled != false is true both for a null bitmap and for a recycled one, so either
        // case skips the frame.
        if (leftCloudBitmap?.isRecycled != false || rightCloudBitmap?.isRecycled != false) {
            return
        }

        paint.isFilterBitmap = true
        paint.flags = 0
        canvas.drawFilter = PaintFlagsDrawFilter(0, 0)

        // Both rectangles start at the top-left corner with the scaled size; only the horizontal
        // offset differs between them.
        val rightRect = RectF(0f, 0f, bitmapWidth * cloudScale, bitmapHeight * cloudScale)
        rightRect.offset(cloudOffset, 0f)
        rightCloudBitmap?.let {
            canvas.drawBitmap(it, null, rightRect, paint)
        }

        val leftRect = RectF(0f, 0f, bitmapWidth * cloudScale, bitmapHeight * cloudScale)
        leftRect.offset(-cloudOffset, 0f)
        leftCloudBitmap?.let {
            canvas.drawBitmap(it, null, leftRect, paint)
        }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val widthMode = MeasureSpec.getMode(widthMeasureSpec)
        val heightMode = MeasureSpec.getMode(heightMeasureSpec)
        // An exact size from the parent is kept; otherwise the view takes the full screen size
        // read in init.
        if (widthMode == MeasureSpec.EXACTLY && heightMode == MeasureSpec.EXACTLY) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        } else {
            setMeasuredDimension(
                MeasureSpec.makeMeasureSpec(screenWidth, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(screenHeight, MeasureSpec.EXACTLY)
            )
        }
    }
}
