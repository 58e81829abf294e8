/*
 * Wraps one looping AnimatedLayer sized by screen density.
 */
package particle

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint

/**
 * One ribbon glyph that keeps falling through a width x height area: an AnimatedLayer that starts
 * again from the top each time it leaves the bottom, sized for the screen density.
 */
class RibbonPiece(context: Context, private val width: Int, height: Int) {
    /**
     * A scale of 2 × density makes glyphs 8 to 14 dp.
     */
    private val layer = AnimatedLayer(context, width, height, 0, 2 * context.resources.displayMetrics.density)

    fun draw(canvas: Canvas, paint: Paint, text: String) {
        // Equal widths give a scale ratio of 1. Because it loops, the layer never finishes.
        layer.draw(canvas, width, width, paint, text, true)
    }
}
