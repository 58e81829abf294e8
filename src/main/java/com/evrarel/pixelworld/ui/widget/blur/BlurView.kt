package com.evrarel.pixelworld.ui.widget.blur

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.util.AttributeSet
import android.view.View

/**
 * The backdrop behind an overlay's content: a blurred copy of the activity's screen, taken when the
 * view is attached, under the view's background (the dialog shade). It takes the taps that fall
 * outside the content.
 */
class BlurView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {

    private val paint = Paint(Paint.FILTER_BITMAP_FLAG)
    private val dst = Rect()
    private var blurred: Bitmap? = null

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        post { capture() }
    }

    override fun onDetachedFromWindow() {
        blurred?.recycle()
        blurred = null
        super.onDetachedFromWindow()
    }

    /**
     * Draws the activity's decor view at a sixteenth of its size; scaled back up with filtering,
     * it shows blurred.
     */
    private fun capture() {
        var ctx = context
        while (ctx !is Activity && ctx is ContextWrapper) ctx = ctx.baseContext
        val decor = (ctx as? Activity)?.window?.decorView ?: return
        if (decor.width <= 0 || decor.height <= 0) return
        val small = Bitmap.createBitmap(
            maxOf(1, decor.width / SCALE), maxOf(1, decor.height / SCALE), Bitmap.Config.ARGB_8888
        )
        val canvas = Canvas(small)
        canvas.scale(1f / SCALE, 1f / SCALE)
        decor.draw(canvas)
        blurred?.recycle()
        blurred = small
        invalidate()
    }

    override fun draw(canvas: Canvas) {
        blurred?.let {
            dst.set(0, 0, width, height)
            canvas.drawBitmap(it, null, dst, paint)
        }
        super.draw(canvas)
    }

    companion object {
        private const val SCALE = 16
    }
}
