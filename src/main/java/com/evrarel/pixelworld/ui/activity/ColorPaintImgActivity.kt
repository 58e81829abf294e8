package com.evrarel.pixelworld.ui.activity

import android.animation.Animator
import android.view.View
import com.evrarel.pixelworld.ui.widget.PagerGridLayoutManager

class ColorPaintImgActivity {
    /**
     * Forwards the selected page to the activity. Page count changes are ignored.
     */
    class PageChangeListener(activity: ColorPaintImgActivity) : PagerGridLayoutManager.PageListener {
        private val activity: ColorPaintImgActivity = activity
        override fun onPageSelected(pageIndex: Int) {
            activity.setPageIndex(pageIndex)
        }

        override fun onPageCountChanged(pageCount: Int) {}
    }

    class HideViewsAnimatorListener(activity: ColorPaintImgActivity) :
        Animator.AnimatorListener {
        private val activity: ColorPaintImgActivity = activity
        override fun onAnimationStart(animator: Animator) {}
        /**
         * The drawing and its cover are hidden only on a normal end. A cancelled animation leaves
         * them visible.
         */
        override fun onAnimationEnd(animator: Animator) {
            activity.binding.ivDrawing.visibility = View.GONE
            activity.binding.drawBoardCover.visibility = View.GONE
        }

        override fun onAnimationCancel(animator: Animator) {}
        override fun onAnimationRepeat(animator: Animator) {}
    }
}
