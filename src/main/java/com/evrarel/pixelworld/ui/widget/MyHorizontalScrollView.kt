/*
 * Extends a horizontal scroll view so that one listener hears about scroll start, every scroll
 * change and scroll end. Each change forwards the offsets and records the time. The first change
 * after idle reports a start and posts a checker. The checker re-posts itself each idle delay
 * until more than that delay has passed since the last change. It then reports the end and resets
 * the timestamp, so the next change counts as a new start.
 */
package com.evrarel.pixelworld.ui.widget

import android.content.Context
import android.util.AttributeSet
import android.widget.HorizontalScrollView
import listener.ScrollListener

open class MyHorizontalScrollView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : HorizontalScrollView(context, attrs, defStyleAttr) {

    var mListener: ScrollListener? = null
    private val scrollIdleDelay = 500L
    /**
     * -1 means no scroll is in progress; any other value is the time of the latest scroll change
     * in milliseconds.
     */
    private var lastScrollTime = -1L

    private fun notifyListenerScrollEnd() {
        if (null != mListener) {
            mListener!!.onScrollEnd()
        }
    }

    private fun notifyListenerScrollStart() {
        if (null != mListener) {
            mListener!!.onScrollStart()
        }
    }

    override fun onScrollChanged(l: Int, t: Int, oldl: Int, oldt: Int) {
        super.onScrollChanged(l, t, oldl, oldt)
        if (null != mListener) {
            mListener!!.onScrollChanged(this, l, t, oldl, oldt)
        }

        if (lastScrollTime == -1L) {
            notifyListenerScrollStart()
            postDelayed(scrollEndChecker, scrollIdleDelay)
        }

        lastScrollTime = System.currentTimeMillis()
    }

    // Reports the end of scrolling once no scroll change happened within the idle delay
    private val scrollEndChecker = object : Runnable {
        override fun run() {
            val scrollTimeCost = System.currentTimeMillis() - lastScrollTime
            if (scrollTimeCost > scrollIdleDelay) {
                lastScrollTime = -1L
                notifyListenerScrollEnd()
            } else {
                postDelayed(this, scrollIdleDelay)
            }
        }
    }

    fun setOnScrollChangedListener(onScrollChangedListener: ScrollListener) {
        mListener = onScrollChangedListener
    }
}
