/*
 * Simulates one falling, swaying, spinning glyph. The constructor fixes its size, speed, spin,
 * sway, colour and glyph choice at random, and restart places it above the area. Each draw call
 * advances one frame and then draws. Only draw moves it, and the caller supplies the text and
 * decides whether it loops.
 */
package particle

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import kotlin.math.sin
import kotlin.random.Random

/**
 * One ribbon glyph of a finish celebration, in a width x height area. It starts somewhere above
 * the top, falls while swaying and turning, and is done once it has left the bottom. scale sizes
 * the glyph: (4..7) * scale pixels.
 */
class AnimatedLayer(@Suppress("UNUSED_PARAMETER") context: Context, private val width: Int, private val height: Int, private val index: Int, scale: Float) {
    private val size = (4 + Random.nextInt(4)) * scale
    /**
     * About height / 90 a frame, scaled by a factor from 0.6 up to 1.4. For an 1800 px area the
     * base is 20 px a frame, so the speed runs from 12 up to 28 px.
     */
    private val speed = height / 90f * (0.6f + Random.nextFloat() * 0.8f)
    private val spin = Random.nextFloat() * 10f - 5f
    private val sway = size * (0.5f + Random.nextFloat())
    private val color = Color.HSVToColor(floatArrayOf(Random.nextFloat() * 360f, 0.7f, 1f))
    private val glyphPick = Random.nextInt(Int.MAX_VALUE)
    private var x = 0f
    private var y = 0f
    private var angle = 0f
    private var phase = 0f
    private var done = false

    init {
        restart()
    }

    private fun restart() {
        x = Random.nextFloat() * width
        y = -size - Random.nextFloat() * height
        angle = Random.nextFloat() * 360f
        phase = Random.nextFloat() * 6.28f
    }

    /**
     * Unique within the layers built together (one per index).
     */
    fun key(): String {
        return index.toString()
    }

    /**
     * Moves one frame and draws one glyph of text. The layer's own coordinates are scaled by
     * drawWidth / baseWidth onto the canvas. Returns true once done, on every later call too;
     * with loop the glyph starts again from the top instead and is never done.
     */
    fun draw(canvas: Canvas, baseWidth: Int, drawWidth: Int, paint: Paint, text: String, loop: Boolean): Boolean {
        if (done) return true
        // An empty text neither moves nor finishes the layer. It also keeps the modulo below from
        // dividing by zero.
        if (text.isEmpty()) return false

        y += speed
        angle += spin
        phase += 0.1f
        if (y - size > height) {
            if (!loop) {
                done = true
                return true
            }
            restart()
        }

        // Counting code points keeps a surrogate pair, such as an emoji, whole. For text "ab" and
        // glyphPick 5, 5 % 2 is 1, so the slice is "b".
        val glyphCount = text.codePointCount(0, text.length)
        val start = text.offsetByCodePoints(0, glyphPick % glyphCount)
        val end = text.offsetByCodePoints(start, 1)
        // A zero baseWidth draws at scale 1 instead of dividing by zero.
        val ratio = if (baseWidth > 0) drawWidth.toFloat() / baseWidth else 1f

        paint.color = color
        paint.textSize = size
        // Save and restore keep this glyph's scale, move and turn off the canvas for the next
        // drawer. The rotation comes last, so the glyph turns about its own position.
        canvas.save()
        canvas.scale(ratio, ratio)
        canvas.translate(x + sin(phase) * sway, y)
        canvas.rotate(angle)
        canvas.drawText(text, start, end, 0f, size / 2, paint)
        canvas.restore()
        return false
    }
}
