/*
 * A Button that hands text fitting to a TextFitHelper. Each constructor creates the helper and
 * registers the button as its size-change listener. The size and precision properties forward to
 * the helper. The overridden line and text-size setters apply the change to the base class first
 * and then pass it on.
 */
package com.evrarel.pixelworld.ui.widget

import android.content.Context
import android.util.AttributeSet
import android.util.TypedValue
import android.widget.Button

class AutofitButton : Button, TextFitHelper.OnTextSizeChangeListener {
    var autofitHelper: TextFitHelper? = null
        private set

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        initAutofit(context, attrs, 0)
    }

    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(
        context,
        attrs,
        defStyle
    ) {
        initAutofit(context, attrs, defStyle)
    }

    private fun initAutofit(context: Context, attrs: AttributeSet, defStyle: Int) {
        autofitHelper = TextFitHelper.create(this, attrs, defStyle)
            .setOnTextSizeChangeListener(this)
    }

    private fun setSizeToFit(sizeToFit: Boolean) {
        autofitHelper!!.setEnabled(sizeToFit)
    }

    override fun onTextSizeChange(textSize: Float, oldTextSize: Float) {
    }

    /**
     * These accessors use !! because both constructors assign the helper; calling them from code
     * that runs inside the base constructor would throw.
     */
    var maxTextSize: Float
        get() = autofitHelper!!.getMaxTextSize()
        set(size) {
            autofitHelper!!.setMaxTextSize(size)
        }

    val minTextSize: Float
        get() = autofitHelper!!.getMinTextSize()

    fun setMinTextSize(minSize: Int) {
        // The integer is read as sp, so 12 means 12 scaled pixels.
        autofitHelper!!.setMinTextSize(
            TypedValue.COMPLEX_UNIT_SP,
            minSize.toFloat()
        )
    }

    var precision: Float
        get() = autofitHelper!!.getPrecision()
        set(precision) {
            autofitHelper!!.setPrecision(precision)
        }

    // The helper is still null while the TextView constructor runs
    override fun setLines(lines: Int) {
        super.setLines(lines)
        autofitHelper?.setMaxLines(lines)
    }

    override fun setMaxLines(maxLines: Int) {
        super.setMaxLines(maxLines)
        autofitHelper?.setMaxLines(maxLines)
    }

    override fun setTextSize(unit: Int, size: Float) {
        super.setTextSize(unit, size)
        // As with the line setters, the safe call skips forwarding when the base constructor sets
        // the size before the helper exists.
        autofitHelper?.setTextSize(unit, size)
    }
}
