package com.evrarel.pixelworld.ui.widget

import android.content.Context
import android.util.AttributeSet
import android.view.KeyEvent
import android.widget.RelativeLayout

/**
 * A RelativeLayout that hands the back key to its listener. It must hold the focus (the layout
 * makes it focusable) for the key to reach it; without a listener the key goes on as usual.
 */
class BackPressRelativeLayout @JvmOverloads constructor(
    context: Context,
    attributeSet: AttributeSet? = null,
    defStyle: Int = 0
) : RelativeLayout(context, attributeSet, defStyle) {

    interface KeyBackPressListener {
        fun onBackPressed()
    }

    private var keyBackPressListener: KeyBackPressListener? = null

    fun setKeyBackPressListener(listener: KeyBackPressListener?) {
        keyBackPressListener = listener
    }

    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        val listener = keyBackPressListener
        if (event.keyCode == KeyEvent.KEYCODE_BACK && listener != null) {
            // The down and the up of one press: only the up is reported.
            if (event.action == KeyEvent.ACTION_UP) {
                listener.onBackPressed()
            }
            return true
        }
        return super.dispatchKeyEvent(event)
    }
}
