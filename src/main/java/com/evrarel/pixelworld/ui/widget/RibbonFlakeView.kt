/*
 * Plays a one-shot animation over a RelativeLayout's children. start() builds fresh AnimatedLayer
 * objects and turns animating on. Each dispatchDraw has every layer draw itself with the shared
 * icon-font paint and ribbon string, then posts tick. tick keeps invalidating until flakeMap has
 * one entry per flake, then clears animating so the next draw posts nothing more.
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
import com.evrarel.pixelworld.utils.BitmapUtil

import particle.AnimatedLayer

/**
 * Once started, draws 60 flakes over its children, redrawing every 16 ms until each flake has
 * reported done once.
 */
class RibbonFlakeView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyle: Int = 0): RelativeLayout(context, attrs, defStyle) {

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

    private val flakes = ArrayList<AnimatedLayer>()
    /**
     * Holds, by key(), each flake whose draw has returned true. The run ends only once it has as
     * many distinct keys as flakes exist. Only start() empties it.
     */
    private var flakeMap = LinkedHashMap<Any, AnimatedLayer>()
    private var animating = false
    private var scale = 1f

    init {
        setBackgroundColor(0)
        attrs?.let {
            val ta = context.obtainStyledAttributes(attrs, R.styleable.RibbonFlakeView)
            // Without it scale stays 6.
            scale = ta.getFloat(R.styleable.RibbonFlakeView_flakeScale, 6F)
        }
    }

    private fun createFlakes() {
        flakes.clear()
        repeat(60) {
            // Each layer gets the view's current width and height, which are 0 before layout, plus
            // its index and the current scale.
            flakes.add(AnimatedLayer(context, width, height, it, scale))
        }
    }

    override fun dispatchDraw(canvas: Canvas) {
        super.dispatchDraw(canvas)
        if (!animating) return

        for (f in flakes) {
            if (f.draw(canvas, BitmapUtil.getWidthPixels(), BitmapUtil.getWidthPixels(), paint, text, false)) {
                // A flake that reports true again overwrites its own entry, so it is counted only
                // once.
                flakeMap[f.key()] = f
            }
        }

        postDelayed({ tick(this) }, 16)
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        // A resize halts any run and rebuilds the flakes for the new size, so start() must be
        // called again.
        animating = false
        createFlakes()
    }

    /**
     * Lets fresh flakes fall from the top again.
     */
    fun start() {
        createFlakes()
        // Clearing after the rebuild keeps keys recorded in an earlier run from ending the new run
        // at once.
        flakeMap.clear()
        animating = true
        invalidate()
    }

    fun setScale(scale: Float) {
        this.scale = scale
        // Existing flakes were built with the old scale, so the run stops and new flakes are made.
        animating = false
        createFlakes()
    }

    companion object {
        private fun tick(view: RibbonFlakeView) {
            // With 60 flakes and 59 keys recorded, it redraws. At 60 it clears animating, so the
            // next dispatchDraw returns before posting another tick.
            if (view.flakeMap.size < view.flakes.size) {
                view.invalidate()
            } else {
                view.animating = false
            }
        }

    }
}
