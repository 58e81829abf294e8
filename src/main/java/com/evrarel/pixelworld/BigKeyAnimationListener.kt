/*
 * Listens to the big key scale animation and acts only when it ends: it takes down the big key
 * overlay on the map screen, then runs the caller's callback.
 */
package com.evrarel.pixelworld

import android.view.View
import android.view.animation.Animation

internal class BigKeyAnimationListener(private val activity: MapActivity, private val callback: () -> Unit) : Animation.AnimationListener {

    /**
     * Start and repeat need no action; only the end changes views.
     */
    override fun onAnimationStart(animation: Animation) {

    }

    override fun onAnimationRepeat(animation: Animation) {

    }

    /**
     * Hides the big key layout, shows its backgrounds and refreshes props before the callback, so
     * the callback sees updated state.
     */
    override fun onAnimationEnd(animation: Animation) {
        activity.binding.rlBigKeyLayout?.visibility = View.GONE
        activity.binding.ivBigKeyBg?.visibility = View.VISIBLE
        activity.binding.ivBigKeyBg2?.visibility = View.VISIBLE
        activity.refreshProps()
        callback()
    }
}
