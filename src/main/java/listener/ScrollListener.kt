/*
 * Callbacks through which a horizontal scroll view reports its scrolling. Each change passes the
 * view itself, so one listener can serve several views.
 */
package listener

import android.widget.HorizontalScrollView

/**
 * Scroll events of MyHorizontalScrollView: a start, every change, and the end once the view has
 * stayed still for its idle delay.
 */
interface ScrollListener {
    fun onScrollStart()

    fun onScrollChanged(view: HorizontalScrollView, l: Int, t: Int, oldl: Int, oldt: Int)

    fun onScrollEnd()
}
