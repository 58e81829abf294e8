package com.evrarel.pixelworld.ui.widget

import android.text.Editable
import android.text.Layout
import android.text.StaticLayout
import android.text.TextPaint
import android.text.TextWatcher
import android.util.AttributeSet
import android.util.TypedValue
import android.view.View
import android.widget.TextView

/**
 * Keeps a TextView's text size as large as possible, between a minimum and the size set on the
 * view, while the text fits the view's width in its maximum number of lines. Sizes are in pixels.
 */
class TextFitHelper private constructor(private val textView: TextView) {

    interface OnTextSizeChangeListener {
        fun onTextSizeChange(textSize: Float, oldTextSize: Float)
    }

    private val paint = TextPaint()
    private var minSize = TypedValue.applyDimension(
        TypedValue.COMPLEX_UNIT_SP, DEFAULT_MIN_TEXT_SIZE, textView.resources.displayMetrics
    )
    private var maxSize = textView.textSize
    private var precision = DEFAULT_PRECISION
    private var maxLines = textView.maxLines
    private var enabled = false
    private var fitting = false
    private var listener: OnTextSizeChangeListener? = null

    private val textWatcher = object : TextWatcher {
        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
        }

        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            autofit()
        }

        override fun afterTextChanged(s: Editable?) {
        }
    }

    // A new width may let the text grow again or make it shrink
    private val layoutChangeListener =
        View.OnLayoutChangeListener { _, left, _, right, _, oldLeft, _, oldRight, _ ->
            if (right - left != oldRight - oldLeft) autofit()
        }

    fun setOnTextSizeChangeListener(listener: OnTextSizeChangeListener?): TextFitHelper {
        this.listener = listener
        return this
    }

    /**
     * Off gives the view back its largest size.
     */
    fun setEnabled(enabled: Boolean): TextFitHelper {
        if (this.enabled == enabled) return this
        this.enabled = enabled
        if (enabled) {
            textView.addTextChangedListener(textWatcher)
            textView.addOnLayoutChangeListener(layoutChangeListener)
            autofit()
        } else {
            textView.removeTextChangedListener(textWatcher)
            textView.removeOnLayoutChangeListener(layoutChangeListener)
            applySize(maxSize)
        }
        return this
    }

    fun getMaxTextSize(): Float = maxSize

    fun setMaxTextSize(size: Float): TextFitHelper {
        maxSize = size
        autofit()
        return this
    }

    fun getMinTextSize(): Float = minSize

    fun setMinTextSize(unit: Int, size: Float): TextFitHelper {
        minSize = TypedValue.applyDimension(unit, size, textView.resources.displayMetrics)
        autofit()
        return this
    }

    fun getPrecision(): Float = precision

    fun setPrecision(precision: Float): TextFitHelper {
        this.precision = precision
        autofit()
        return this
    }

    fun setMaxLines(lines: Int): TextFitHelper {
        maxLines = lines
        autofit()
        return this
    }

    /**
     * A size set on the view from outside becomes the new largest size; the helper's own changes
     * are not taken as such.
     */
    fun setTextSize(unit: Int, size: Float) {
        if (fitting) return
        setMaxTextSize(TypedValue.applyDimension(unit, size, textView.resources.displayMetrics))
    }

    private fun autofit() {
        if (!enabled) return
        val width = textView.width - textView.paddingLeft - textView.paddingRight
        if (width <= 0) return
        val raw = textView.text ?: return
        val text = textView.transformationMethod?.getTransformation(raw, textView) ?: raw

        var size = maxSize
        if (text.isNotEmpty() && !fits(text, size, width)) {
            // Binary search down to the precision; low always fits or is the minimum.
            var low = minSize
            var high = maxSize
            while (high - low > precision) {
                val mid = (low + high) / 2
                if (fits(text, mid, width)) low = mid else high = mid
            }
            size = low
        }
        applySize(size)
    }

    private fun fits(text: CharSequence, size: Float, width: Int): Boolean {
        paint.set(textView.paint)
        paint.textSize = size
        if (maxLines == 1) {
            return paint.measureText(text, 0, text.length) <= width
        }
        val layout = StaticLayout.Builder.obtain(text, 0, text.length, paint, width)
            .setAlignment(Layout.Alignment.ALIGN_NORMAL)
            .setLineSpacing(textView.lineSpacingExtra, textView.lineSpacingMultiplier)
            .setIncludePad(textView.includeFontPadding)
            .build()
        // -1: the view limits its height instead of its lines, so only the width counts.
        return maxLines < 0 || layout.lineCount <= maxLines
    }

    private fun applySize(size: Float) {
        val old = textView.textSize
        if (old == size) return
        fitting = true
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, size)
        fitting = false
        listener?.onTextSizeChange(size, old)
    }

    companion object {
        private const val DEFAULT_MIN_TEXT_SIZE = 8f
        private const val DEFAULT_PRECISION = 0.5f

        /**
         * The helper starts enabled, with the view's text size as the largest size, 8 sp as the
         * smallest and the view's max lines. No layout sets autofit attributes, so attrs and
         * defStyle are not read.
         */
        @JvmStatic
        @Suppress("UNUSED_PARAMETER")
        fun create(view: TextView, attrs: AttributeSet? = null, defStyle: Int = 0): TextFitHelper {
            return TextFitHelper(view).setEnabled(true)
        }
    }
}
