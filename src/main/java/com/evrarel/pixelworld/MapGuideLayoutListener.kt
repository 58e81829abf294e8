/*
 * Registered by MapActivity.onGuideMapReady. On the first layout that gives llEnter a nonzero
 * size, it disables llEnter, shows the guide if it is still set, then unregisters.
 */
package com.evrarel.pixelworld

import android.view.ViewTreeObserver

internal class MapGuideLayoutListener(private val activity: MapActivity) : ViewTreeObserver.OnGlobalLayoutListener {

    override fun onGlobalLayout() {

        // Wait until the view has been measured before showing the guide
        if (activity.binding.llEnter.width > 0 && activity.binding.llEnter.height > 0) {

            // The guide's end callback in MapActivity turns llEnter back on.
            activity.binding.llEnter.isEnabled = false

            activity.guide?.show(activity)

            // Removed only after a measured pass, so the guide shows once; zero-size layouts keep
            // listening.
            activity.binding.llEnter.viewTreeObserver.removeOnGlobalLayoutListener(this)
        }
    }
}
