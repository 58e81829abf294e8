/*
 * Draws the usual image and then a rectangular red outline, ContextHelper.dpToPx(1) pixels wide,
 * on top of it. The paint is set up once at construction, the outline rectangle is recomputed on
 * every resize, and each draw pass paints the image before the outline.
 */
package com.evrarel.pixelworld.ui.widget.map

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.util.AttributeSet
import android.widget.ImageView
import com.evrarel.pixelworld.R
import helper.ContextHelper

class NavigateImageView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null
): ImageView(context, attrs) {

    companion object {
        private val STROKE_WIDTH = ContextHelper.dpToPx(1)
    }

    private val paint = Paint()
    /**
     * Stays empty until onSizeChanged runs, so a draw before the first layout has no outline area.
     */
    private val rect = RectF()


    init {
        initPaint()
    }

    private fun drawBorder(canvas: Canvas) {
        rect.let {
            val path = Path()
            path.addRect(it, Path.Direction.CW)
            canvas.drawPath(path, paint)
        }
    }

    private fun initPaint() {
        paint.style = Paint.Style.STROKE
        paint.strokeWidth = STROKE_WIDTH.toFloat()
        paint.color = resources.getColor(R.color.red)
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        // The border follows the view bounds, inset by half the stroke so all of it shows.
        rect.set(0f, 0f, w.toFloat(), h.toFloat())
        // With a 2 px stroke on a 100x40 view, the rectangle becomes 1,1 to 99,39.
        rect.inset(STROKE_WIDTH / 2f, STROKE_WIDTH / 2f)
    }

    override fun onDraw(canvas: Canvas) {
        // The image is drawn first so the border is painted over it rather than hidden beneath it.
        super.onDraw(canvas)
        drawBorder(canvas)
    }


}
