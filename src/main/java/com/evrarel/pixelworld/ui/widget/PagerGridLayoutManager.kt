/*
 * Lays out adapter items as a grid of rows by columns per page, with pages placed end to end along
 * one axis, and scrolls through them in pixels. Every cell has a fixed rectangle in a coordinate
 * space covering all pages. Layout and each scroll step subtract the current offset from those
 * rectangles and re-add only the items near the viewport. The page is derived from the offset, and
 * changes of page and page count go to a PageListener. Page jumps need a prior layout to set the
 * page count and attachment to a RecyclerView; smooth jumps go through PageSmoothScroller.
 */
package com.evrarel.pixelworld.ui.widget

import android.graphics.PointF
import android.graphics.Rect
import android.util.DisplayMetrics
import android.util.SparseArray
import android.view.View
import androidx.recyclerview.widget.LinearSmoothScroller
import androidx.recyclerview.widget.RecyclerView

class PagerGridLayoutManager(rows : Int, columns : Int, orientation : Int) : RecyclerView.LayoutManager(), RecyclerView.SmoothScroller.ScrollVectorProvider {

    private var orientation : Int = orientation
    /**
     * Scroll position in pixels of the viewport within the strip of pages; the scroll methods keep
     * each between 0 and its max offset.
     */
    private var offsetX = 0
    private var offsetY = 0

    private var rows : Int = rows
    private var columns : Int = columns
    private var itemsPerPage = rows * columns

    /**
     * Cell rectangle for each adapter position in the all-pages coordinate space, computed once
     * per position by getItemRect and reused afterwards.
     */
    private val cellRects = SparseArray<Rect>()

    private var cellWidth = 0
    private var cellHeight = 0
    /**
     * Passed as widthUsed and heightUsed to measureChildWithMargins, which leaves each child one
     * cell, less its margins, to measure against.
     */
    private var childWidth = 0
    private var childHeight = 0
    /**
     * Offset of the last page's start, the largest scroll position; the axis that does not page
     * stays at 0.
     */
    private var maxOffsetX = 0
    private var maxOffsetY = 0

    // Orientation 1 pages horizontally, 0 pages vertically
    override fun canScrollHorizontally(): Boolean {
        return orientation == 1
    }

    override fun canScrollVertically(): Boolean {
        return orientation == 0
    }

    /**
     * The vector is the signed pixel distance from the current offset to the target page's start,
     * which gives the smooth scroller its direction.
     */
    override fun computeScrollVectorForPosition(targetPosition: Int): PointF? {
        val outVector = PointF()
        val offset = getOffsetForPosition(targetPosition)
        outVector.x = offset[0].toFloat()
        outVector.y = offset[1].toFloat()
        return outVector
    }

    override fun generateDefaultLayoutParams(): RecyclerView.LayoutParams {
        return RecyclerView.LayoutParams(RecyclerView.LayoutParams.WRAP_CONTENT, RecyclerView.LayoutParams.WRAP_CONTENT)
    }

    /**
     * Uses the page last dispatched, clamped to the last page; with 10 items, 4 per page and
     * currentPage 2, page 3 is clamped to 2, giving position 8.
     */
    fun getNextPagePosition(): Int {
        var nextPage: Int = currentPage + 1
        if (nextPage >= getPageCount()) {
            nextPage = getPageCount() - 1
        }

        return nextPage * itemsPerPage
    }

    fun getPrevPagePosition() : Int {
        var prevPage = currentPage - 1
        if (prevPage < 0) {
            prevPage = 0
        }

        return prevPage * itemsPerPage
    }

    fun findCurrentPageView() : View? {
        // A focused child wins; otherwise the child at the first position of the current page, and
        // failing that the first attached child.
        var focusedView = focusedChild
        if (null != focusedView) return focusedView
        val childCount = childCount
        if (childCount <= 0) return null
        val target = getCurrentPage() * itemsPerPage
        for (i in 0 until childCount) {
            val child = getChildAt(i)!!
            val position = getPosition(child)
            if (position == target)
                return getChildAt(i)
        }

        return getChildAt(0)
    }

    fun getOffsetForPosition(targetPosition: Int): IntArray {
        val outOffset = IntArray(2)
        val pageOffset = getPageOffset(targetPosition)
        outOffset[0] = pageOffset[0] - offsetX
        outOffset[1] = pageOffset[1] - offsetY

        return outOffset
    }

    override fun onAttachedToWindow(view: RecyclerView) {
        super.onAttachedToWindow(view)
        recyclerView = view
    }

    override fun onLayoutChildren(recycler: RecyclerView.Recycler, state: RecyclerView.State) {
        // Layout passes that do not change the data structure leave the existing children and
        // offsets as they are.
        if (state.isPreLayout || !state.didStructureChange()) {
            return
        }
        if (itemCount == 0) {
            removeAndRecycleAllViews(recycler)
            dispatchPageCount(0)
            dispatchPageChanged(0, false)
            return
        }

        dispatchPageCount(getPageCount())
        dispatchPageChanged(getCurrentPage(), false)
        // Ceiling division, as in getPageCount: 10 items at 4 per page give 3 pages, so with a
        // content width of 1000 maxOffsetX is 2000.
        val maxPage = (itemCount / itemsPerPage).let {
            if (itemCount % itemsPerPage != 0) it + 1 else it
        }

        if (canScrollHorizontally()) {
            maxOffsetX = (maxPage - 1) * contentWidth
            maxOffsetY = 0
            if (offsetX > maxOffsetX) {
                offsetX = maxOffsetX
            }
        } else {
            maxOffsetX = 0
            maxOffsetY = (maxPage - 1) * contentHeight
            if (offsetY > maxOffsetY) {
                offsetY = maxOffsetY
            }
        }

        // The cell size is computed on the first layout with a nonzero content size and kept from
        // then on, matching the cached cell rectangles.
        if (cellWidth <= 0) {
            cellWidth = contentWidth / columns
        }
        if (cellHeight <= 0) {
            cellHeight = contentHeight / rows
        }
        childWidth = contentWidth - cellWidth
        childHeight = contentHeight - cellHeight
        val startIndex = 0
        val endIndex = itemsPerPage * 2

        // Precomputes the rectangles of the first two pages.
        for (i in startIndex until endIndex) {
            getItemRect(i)
        }

        // At the start offset the first page is added and measured here; fillVisibleItems then
        // scraps those views and lays them out again.
        if (offsetX == 0 && offsetY == 0) {
            for (i in 0 until itemsPerPage) {
                if (i >= itemCount) continue
                val view = recycler.getViewForPosition(i)
                addView(view)
                measureChildWithMargins(view, childWidth, childHeight)
            }
        }
        fillVisibleItems(recycler, state, true)
    }

    override fun onLayoutCompleted(state: RecyclerView.State) {
        if (state.isPreLayout) {
            return
        }

        dispatchPageCount(getPageCount())
        dispatchPageChanged(getCurrentPage(), false)
    }

    private val contentHeight : Int
        get() = height - paddingTop - paddingBottom

    private val contentWidth : Int
        get() = width - paddingLeft - paddingRight

    override fun onMeasure(
        recycler: RecyclerView.Recycler,
        state: RecyclerView.State,
        widthSpec: Int,
        heightSpec: Int
    ) {
        super.onMeasure(recycler, state, widthSpec, heightSpec)

        var widthMode = View.MeasureSpec.getMode(widthSpec)
        val widthSize = View.MeasureSpec.getSize(widthSpec)
        var heightMode = View.MeasureSpec.getMode(heightSpec)
        val heightSize = View.MeasureSpec.getSize(heightSpec)

        // A non-exact mode with a positive size is promoted to EXACTLY, so AT_MOST 500 becomes
        // EXACTLY 500; a size of 0 keeps its mode.
        if (widthMode != View.MeasureSpec.EXACTLY && widthSize > 0) {
            widthMode = View.MeasureSpec.EXACTLY
        }

        if (heightMode != View.MeasureSpec.EXACTLY && heightSize > 0) {
            heightMode = View.MeasureSpec.EXACTLY
        }

        setMeasuredDimension(
            View.MeasureSpec.makeMeasureSpec(widthSize, widthMode),
            View.MeasureSpec.makeMeasureSpec(heightSize, heightMode)
        )
    }


    private var scrollState = RecyclerView.SCROLL_STATE_IDLE

    override fun onScrollStateChanged(state: Int) {
        scrollState = state
        super.onScrollStateChanged(state)
        // Once a scroll settles, the rounded page is dispatched as a non-scrolling change, so
        // currentPage is updated even when paging is off.
        if (scrollState == RecyclerView.SCROLL_STATE_IDLE) {
            dispatchPageChanged(getCurrentPage(), false)
        }
    }

    private var pagingEnabled = false

    private var recyclerView : RecyclerView? = null

    private var pageListener : PageListener? = null

    private var pageEventsEnabled = true

    /**
     * Stays -1 until the first dispatchPageCount, and page jumps reject every index until then.
     */
    private var pageCount = -1

    /**
     * Last page index recorded by dispatchPageChanged; it starts at -1 so the first dispatch of
     * page 0 is not skipped.
     */
    private var currentPage = -1

    private fun getCurrentPage() : Int {
        var pageIndex : Int
        if (canScrollVertically()) {
            val contentHeight = contentHeight
            // Rounds the offset to the nearest page: with a height of 1000, offset 1500 gives page
            // 1 because the remainder 500 is not over half, and 1600 gives page 2.
            if (offsetY <= 0 || contentHeight <= 0) return 0
            pageIndex = offsetY / contentHeight
            if (offsetY % contentHeight > contentHeight / 2) pageIndex += 1
        } else {
            val contentWidth = contentWidth
            if (offsetX <= 0 || contentWidth <= 0) return 0
            pageIndex = offsetX / contentWidth
            if (offsetX % contentWidth > contentWidth / 2) pageIndex += 1
        }

        return pageIndex
    }

    private fun getPageOfPosition(position : Int) : Int {
        return position / itemsPerPage
    }

    private fun getPageOffset(position : Int) : IntArray {
        val page = getPageOfPosition(position)
        val offsetPage = intArrayOf(0, 0)
        offsetPage[0] = if (canScrollHorizontally()) (page * contentWidth) else 0
        offsetPage[1] = if (canScrollHorizontally()) 0 else (page * contentHeight)
        return offsetPage
    }

    private fun fillItem(recycler: RecyclerView.Recycler, displayRect: Rect, position: Int) {
        val view = recycler.getViewForPosition(position)
        val itemRect = getItemRect(position)
        // Items outside the display rectangle go back to the recycler instead of being attached.
        if (!Rect.intersects(displayRect, itemRect)) {
            removeAndRecycleView(view, recycler)
        } else {
            addView(view)
            measureChildWithMargins(view, childWidth, childHeight)
            val params = view.layoutParams as RecyclerView.LayoutParams
            // The virtual cell minus the scroll offset gives the screen position, shifted by
            // padding and inset by margins.
            layoutDecorated(
                view,
                itemRect.left - offsetX + params.leftMargin + paddingLeft,
                itemRect.top - offsetY + params.topMargin + paddingTop,
                itemRect.right - offsetX - params.rightMargin + paddingLeft,
                itemRect.bottom - offsetY - params.bottomMargin + paddingTop
            )
        }
    }

    private fun getPageCount(): Int {
        if (itemCount <= 0) return 0

        return (itemCount / itemsPerPage).let {
            if (itemCount % itemsPerPage != 0) it + 1 else it
        }
    }

    /**
     * With 2 by 2 cells per page, horizontal paging, width 1000 and cellWidth 500, position 5 is
     * on page 1 at row 0, column 1, so its left edge is 1000 + 500 = 1500 and its right edge 2000.
     */
    private fun getItemRect(position: Int): Rect {
        var rect = cellRects[position]
        if (rect == null) {
            rect = Rect()
            val pageIndex = getPageOfPosition(position)
            val pageOffsetX = if (canScrollHorizontally()) pageIndex * contentWidth else 0
            val pageOffsetY = if (canScrollHorizontally()) 0 else pageIndex * contentHeight
            val positionInPage = position % itemsPerPage
            val rowIndex = positionInPage / columns
            val columnIndex = positionInPage - columns * rowIndex
            val l = pageOffsetX + columnIndex * cellWidth
            val t = pageOffsetY + rowIndex * cellHeight
            val r = l + cellWidth
            val b = t + cellHeight
            rect.left = l
            rect.top = t
            rect.right = r
            rect.bottom = b
            cellRects.put(position, rect)
        }
        return rect
    }

    private fun fillVisibleItems(
        recycler: RecyclerView.Recycler,
        state: RecyclerView.State,
        isScrollToHead: Boolean
    ) {
        if (state.isPreLayout) return
        val overScroll = 0
        // The viewport grown by one cell on each side, clipped to the bounds of all pages.
        val displayRect =
            Rect(
                offsetX - overScroll - cellWidth,
                offsetY - overScroll - cellHeight,
                offsetX + overScroll + contentWidth + cellWidth,
                offsetY + overScroll + contentHeight + cellHeight
            )
        displayRect.intersect(0, 0, maxOffsetX + contentWidth, maxOffsetY + contentHeight)
        // Candidate positions run from two pages before the current page through four pages in
        // total; with page 3 and 4 items per page that is positions 4 to 19.
        var firstIndex = (getCurrentPage() * itemsPerPage - itemsPerPage * 2)
        if (firstIndex < 0) firstIndex = 0
        var endIndex = firstIndex + itemsPerPage * 4
        if (endIndex > itemCount) endIndex = itemCount
        // Every attached view is scrapped first, so only the candidates that hit the display
        // rectangle come back.
        detachAndScrapAttachedViews(recycler)
        // Adds children in position order when moving forward and in reverse order when moving
        // back.
        if (isScrollToHead) {
            for (i in firstIndex until endIndex) {
                fillItem(recycler, displayRect, i)
            }
        } else {
            for (i in endIndex - 1 downTo firstIndex) {
                fillItem(recycler, displayRect, i)
            }
        }
    }

    private fun dispatchPageCount(count: Int) {
        if (count < 0) return
        pageCount = count
        if (null != pageListener) pageListener!!.onPageCountChanged(count)
    }

    private fun dispatchPageChanged(pageIndex : Int, isScrolling: Boolean) {
        // Repeated pages are dropped. While scrolling, currentPage moves only when paging is
        // enabled, and listener calls are held back if page events are off.
        if (pageIndex == currentPage) return
        if (isPagingEnabled()) {
            currentPage = pageIndex
        } else if (!isScrolling) {
            currentPage = pageIndex
        }
        if (isScrolling && !pageEventsEnabled) return
        if (pageIndex >= 0 && null != pageListener)
            pageListener!!.onPageSelected(pageIndex)
    }

    fun isPagingEnabled() : Boolean {
        return pagingEnabled
    }

    override fun scrollHorizontallyBy(
        dx: Int,
        recycler: RecyclerView.Recycler,
        state: RecyclerView.State
    ): Int {
        var dx = dx
        val oldX: Int = offsetX
        var newX: Int = offsetX + dx
        // Clamps to the scrollable range and returns only the distance consumed: offset 1900, max
        // 2000 and dx 300 give 100.
        if (newX > maxOffsetX) {
            dx = maxOffsetX - oldX
            newX = maxOffsetX
        } else if (newX < 0) {
            dx = 0 - oldX
            newX = 0
        }
        offsetX = newX
        dispatchPageChanged(getCurrentPage(), true)
        // Shifts the attached children before fillVisibleItems rebuilds the window for the new
        // offset.
        offsetChildrenHorizontal(-dx)
        if (dx > 0) {
            fillVisibleItems(recycler, state, true)
        } else {
            fillVisibleItems(recycler, state, false)
        }
        return dx
    }

    override fun scrollToPosition(position: Int) {
        scrollToPageIndex(getPageOfPosition(position))
    }

    override fun scrollVerticallyBy(
        dy: Int,
        recycler: RecyclerView.Recycler,
        state: RecyclerView.State
    ): Int {
        var dy = dy
        val oldY = offsetY
        var newY = offsetY + dy
        if (newY > maxOffsetY) {
            dy = maxOffsetY - oldY
            newY = maxOffsetY
        } else if (newY < 0) {
            dy = 0 - oldY
            newY = 0
        }
        offsetY = newY
        dispatchPageChanged(getCurrentPage(), true)
        offsetChildrenVertical(-dy)
        if (dy > 0) {
            fillVisibleItems(recycler, state, true)
        } else {
            fillVisibleItems(recycler, state, false)
        }
        return dy
    }

    override fun smoothScrollToPosition(
        recyclerView: RecyclerView,
        state: RecyclerView.State,
        position: Int
    ) {
        smoothScrollToPageIndex(getPageOfPosition(position))
    }

    fun scrollToPageIndex(pageIndex : Int) {
        // Depends on pageCount from a prior layout and on the RecyclerView captured in
        // onAttachedToWindow. The distance to the page start goes through scrollBy, which reaches
        // the scroll methods above.
        if (pageIndex < 0 || pageIndex >= pageCount) return
        val rv = recyclerView ?: return
        val dx : Int
        val dy : Int
        if (canScrollVertically()) {
            dx = 0
            dy = contentHeight * pageIndex - offsetY
        } else {
            dx = contentWidth * pageIndex - offsetX
            dy = 0
        }
        rv.scrollBy(dx, dy)
        dispatchPageChanged(pageIndex, false)
    }

    fun setPageListener(pageListener : PageListener) {
        this.pageListener = pageListener
    }

    fun smoothScrollToPageIndex(pageIndex: Int) {
        if (pageIndex < 0 || pageIndex >= pageCount) return
        val rv = recyclerView ?: return
        val currentPageIndex = getCurrentPage()
        val maxPagesForSmoothScroll = 3
        // Far targets are first jumped to three pages away, so going from page 0 to page 10 jumps
        // to page 7 and animates the last three.
        if (Math.abs(pageIndex - currentPageIndex) > maxPagesForSmoothScroll) {
            if (pageIndex > currentPageIndex) {
                scrollToPageIndex(pageIndex - maxPagesForSmoothScroll)
            } else if (pageIndex < currentPageIndex) {
                scrollToPageIndex(pageIndex + maxPagesForSmoothScroll)
            }
        }
        val scroller: PageSmoothScroller = PageSmoothScroller(rv)
        // The target is the first position of the page, so onTargetFound aligns on the page start.
        scroller.targetPosition = pageIndex * itemsPerPage
        startSmoothScroll(scroller)
    }

    interface PageListener {
        fun onPageSelected(page: Int)
        fun onPageCountChanged(count: Int)
    }

    class PageSmoothScroller(recyclerView: RecyclerView) :
        LinearSmoothScroller(recyclerView.context) {

        private val recyclerView: RecyclerView = recyclerView

        override fun onTargetFound(
            targetView: View,
            state: RecyclerView.State,
            action: RecyclerView.SmoothScroller.Action
        ) {
            // Replaces the default alignment with the exact distance to the target page's start,
            // timed by the longer axis; a zero time leaves the action unchanged.
            val layoutManager = recyclerView.layoutManager ?: return
            if (layoutManager is PagerGridLayoutManager) {
                val position = recyclerView.getChildAdapterPosition(targetView)
                val offset: IntArray = layoutManager.getOffsetForPosition(position)
                val time = calculateTimeForScrolling(Math.max(Math.abs(offset[0]), Math.abs(offset[1])))
                if (time > 0) {
                    action.update(offset[0], offset[1], time, mDecelerateInterpolator)
                }
            }
        }

        /**
         * Milliseconds per pixel: at 480 dpi that is 1/6 ms, so 1080 pixels take about 180 ms.
         */
        override fun calculateSpeedPerPixel(displayMetrics: DisplayMetrics): Float {
            return 80f / displayMetrics.densityDpi
        }
    }

}
