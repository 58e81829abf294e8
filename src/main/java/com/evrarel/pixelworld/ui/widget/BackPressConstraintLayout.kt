package com.evrarel.pixelworld.ui.widget

import android.content.Context
import android.util.AttributeSet
import android.view.KeyEvent
import androidx.constraintlayout.widget.ConstraintLayout

/**
 * The root of an overlay added through WindowManager, where no Activity sees the back key: a
 * released back key goes to the listener instead.
 */
class BackPressConstraintLayout @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : ConstraintLayout(context, attrs, defStyleAttr) {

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
            if (event.action == KeyEvent.ACTION_UP) {
                listener.onBackPressed()
            }
            return true
        }
        return super.dispatchKeyEvent(event)
    }
}
