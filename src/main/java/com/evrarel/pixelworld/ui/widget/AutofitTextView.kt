package com.evrarel.pixelworld.ui.widget

import android.content.Context
import android.util.AttributeSet
import android.widget.TextView

/**
 * TextView whose text size is shrunk by a TextFitHelper until the text fits its width and lines.
 */
class AutofitTextView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyle: Int = android.R.attr.textViewStyle
) : TextView(context, attrs, defStyle), TextFitHelper.OnTextSizeChangeListener {

    var autofitHelper: TextFitHelper? = null
        private set

    init {
        autofitHelper = TextFitHelper.create(this, attrs, defStyle)
            .setOnTextSizeChangeListener(this)
    }

    override fun onTextSizeChange(textSize: Float, oldTextSize: Float) {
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

    /**
     * Text size changes also reach the helper once it exists, so fitting starts from the new size.
     */
    override fun setTextSize(unit: Int, size: Float) {
        super.setTextSize(unit, size)
        autofitHelper?.setTextSize(unit, size)
    }
}
