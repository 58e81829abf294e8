/*
 * Abstract FrameLayout base for native ad views. Subclasses supply a log tag and unit name and may
 * set nullable callbacks for load, click and hide events.
 */
package com.evrarel.pixelworld.ads.core

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout

abstract class BaseNativeAdView @JvmOverloads constructor(
        context: Context, attrs: AttributeSet?, defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {

    companion object {

    }

    protected var blockAdLoaded: ((Any?) -> Unit)? = null
    protected var blockAdClick: ((Any?) -> Unit)? = null
    protected var blocAdNeedHide: ((Any?) -> Unit)? = null

    protected abstract fun getLogTag(): String
    protected abstract fun getUnitName(): String

    /**
     * Runs before any subclass property initializers.
     */
    init {
        init(context)
    }

    private fun init(context: Context) {

    }
}
