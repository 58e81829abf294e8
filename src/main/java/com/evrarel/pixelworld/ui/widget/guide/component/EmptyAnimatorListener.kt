/*
 * Implements every Animator.AnimatorListener callback as a no-op, so an animator can hold a
 * listener that reacts to nothing.
 */
package com.evrarel.pixelworld.ui.widget.guide.component

import android.animation.Animator

class EmptyAnimatorListener : Animator.AnimatorListener {
    override fun onAnimationRepeat(animation: Animator) {}

    override fun onAnimationEnd(animation: Animator) {}

    override fun onAnimationCancel(animation: Animator) {}

    override fun onAnimationStart(animation: Animator) {}
}
