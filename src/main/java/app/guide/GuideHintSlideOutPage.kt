/*
 * Builds a dismissible hint page from guide_hint_simple and optionally sets its text from a string
 * resource. createView hands slideOut to ContextHelper.runOnLayout. Despite the name, slideOut
 * starts the layout 350 dp to the right and animates translationX back to zero over 500 ms, so the
 * hint moves in from the right. It reports ANCHOR_TOP order.
 */
package app.guide

import android.animation.Animator
import android.animation.ValueAnimator
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import guidebase.GuidePage
import helper.ContextHelper
import com.evrarel.pixelworld.R

class GuideHintSlideOutPage(
        private val textResId: Int?
) : GuidePage {

    private var iconView: ImageView? = null
    private var hintView: TextView? = null

    override fun getOrder(): Int {
        return GuidePage.ANCHOR_TOP
    }

    /**
     * This animator listener has only empty callbacks and does not affect the slide.
     */
    class SlideOutAnimatorListener : Animator.AnimatorListener {

        override fun onAnimationRepeat(animation: Animator) {
        }

        override fun onAnimationEnd(animation: Animator) {
        }

        override fun onAnimationCancel(animation: Animator) {
        }

        override fun onAnimationStart(animation: Animator) {
        }
    }

    private fun slideOut(layout: LinearLayout) {
        // This offsets the layout to the right by 350 dp converted to pixels. For example, if
        // dpToPx(350) returns 700, translationX starts at +700.
        layout.translationX = ContextHelper.dpToPx(350).toFloat()

        val start = layout.translationX
        val animator = ValueAnimator.ofFloat(0.0f, 1.0f)
        animator.duration = 500
        animator.addUpdateListener {
            val value = it.animatedValue as Float
            // Each frame subtracts the fraction of that distance from the start. With 700, a value
            // of 0 gives 700, 0.5 gives 350 and 1 gives 0.
            layout.translationX = start - ContextHelper.dpToPx(350) * value
        }
        animator.addListener(SlideOutAnimatorListener())
        animator.start()
    }

    override fun createView(inflater: LayoutInflater): View {
        val layout = inflater.inflate(R.layout.guide_hint_simple, null) as LinearLayout
        iconView = layout.findViewById(R.id.ivGuideIcon)
        hintView = layout.findViewById(R.id.tvGuideHint)

        // A null id leaves the layout file's own text in place.
        if (textResId != null) {
            hintView?.setText(textResId)
        }

        // This clears only a view Animation. The slide is driven separately by a ValueAnimator.
        layout.clearAnimation()
        ContextHelper.runOnLayout(layout) {
            slideOut(layout)
        }
        layout.setOnClickListener { onHintClicked(it) }

        return layout
    }

    private fun onHintClicked(view: View) {
    }

    override fun getSize(): Int {
        return GuidePage.FIT_START
    }

    override fun isDismissible(): Boolean {
        return true
    }

    override fun getOffsetX(): Int {
        return -8
    }

    override fun getOffsetY(): Int {
        return 8
    }
}
