/*
 * Loops a ribbon animation over a RelativeLayout until stop() is called. start() sets animating
 * and invalidates. Each dispatchDraw then draws every RibbonPiece with the shared icon-font paint
 * and ribbon string and posts tick 16 ms later. tick only invalidates, which triggers the next
 * draw. stop() just clears the flag, so the next dispatchDraw returns early and posts no further
 * tick.
 */
package com.evrarel.pixelworld.ui.widget

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Typeface
import android.text.TextPaint
import android.util.AttributeSet
import android.widget.RelativeLayout

import com.evrarel.pixelworld.R

import particle.RibbonPiece

class RibbonView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyle: Int = 0): RelativeLayout(context, attrs, defStyle) {
    private val paint = run {
        val paint = TextPaint()
        paint.isAntiAlias = true
        paint.textAlign = Paint.Align.CENTER
        paint.typeface = Typeface.createFromAsset(context.assets, "iconfont.ttf")
        paint
    }

    private val text = run {
        context.getString(R.string.ribbon)
    }

    private val pieces = ArrayList<RibbonPiece>()
    private var animating = false

    init {
        setBackgroundColor(0)
    }

    private fun createPieces() {
        pieces.clear()
        repeat(100) {
            // Pieces take the view's current size, which is 0 before layout; onSizeChanged
            // rebuilds them once the real size is known.
            pieces.add(RibbonPiece(context, width, height))
        }
    }

    fun reset() {
        // Rebuilds the pieces at their starting places for the current size.
        createPieces()
        invalidate()
    }

    override fun dispatchDraw(canvas: Canvas) {
        super.dispatchDraw(canvas)
        if (!animating) return

        pieces.forEach {
            it.draw(canvas, paint, text)
        }

        postDelayed({ tick(this) }, 16)


    }

    fun start() {
        animating = true
        invalidate()
    }

    fun stop() {
        // The piece objects are kept, so a later start() draws the same ones; only reset() or a
        // resize recreates them.
        animating = false
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        // A resize does not touch animating, so a running loop carries on with the new pieces.
        createPieces()
    }

    companion object {
        private fun tick(view: RibbonView) {
            view.invalidate()
        }
    }
}
