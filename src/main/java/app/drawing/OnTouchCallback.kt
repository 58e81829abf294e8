/*
 * Both hooks have default bodies, so an implementer overrides only what it needs; unless
 * overridden, onTouchMove returns false.
 */
package app.drawing

import android.view.MotionEvent

/**
 * Touches on the street that hit no work. moveX is the street's horizontal scroll offset.
 */
interface OnTouchCallback {
    fun onEmptyClick(event: MotionEvent?) {}

    fun onTouchMove(event: MotionEvent?, moveX: Int? = null): Boolean = false
}
