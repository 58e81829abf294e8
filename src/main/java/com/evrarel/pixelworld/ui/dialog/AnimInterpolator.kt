package com.evrarel.pixelworld.ui.dialog

import android.view.animation.OvershootInterpolator

/**
 * The pop-in curve of ProgressRewardDialog's scale animations: it runs a little past the end value
 * and settles back on it.
 */
class AnimInterpolator : OvershootInterpolator()
