/*
 * Builds a guide hint view that slides in from the right, for a top-anchored guide page.
 * createView inflates the hint layout, sets the text when a string resource is given, and after
 * layout runs a 500 ms slide; the other overrides return fixed placement values.
 */
package com.evrarel.pixelworld.ui.widget.guide.component

import android.animation.ValueAnimator
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.annotation.StringRes
import com.evrarel.pixelworld.R
import guide.GuideComponent
import guidebase.GuidePage
import helper.ContextHelper

class HintRToLAnimComponent(@StringRes
private val hintRes: Int?) : GuideComponent {

    private var icon: ImageView? = null
    private var hintText: TextView? = null

    override fun getType(): Int = GuidePage.ANCHOR_TOP

    override fun createView(inflater: LayoutInflater): View {
        val view = inflater.inflate(R.layout.guide_hint_simple, null) as LinearLayout
        icon = view.findViewById(R.id.ivGuideIcon)
        hintText = view.findViewById(R.id.tvGuideHint)
        // With a null hintRes the text stays as inflated.
        if (hintRes != null) hintText?.setText(hintRes)

        view.clearAnimation()
        // Slides the hint in from the right to its resting position.
        ContextHelper.runOnLayout(view) {
            // Moves the view 350 dp right of its resting spot; the animator then brings it back.
            view.translationX = ContextHelper.dpToPx(350).toFloat()
            val start = view.translationX
            val animator = ValueAnimator.ofFloat(0f, 1f)
            animator.duration = 500L
            animator.addUpdateListener {
                val fraction = it.animatedValue as Float
                // Fraction goes from 0 to 1, so translationX moves from 350 dp down to 0, for
                // example 175 dp at fraction 0.5.
                view.translationX = start - ContextHelper.dpToPx(350) * fraction
            }
            animator.addListener(EmptyAnimatorListener())
            animator.start()
        }
        view.setOnClickListener {this.onGuideClick(it)}
        return view
    }

    private fun onGuideClick(view: View) {
        // Clicks on the hint are consumed without any action.
    }

    override fun getGravity(): Int = GuidePage.FIT_START

    override fun isDismissOnTouch(): Boolean = true

    /**
     * Mirrors the 8 returned by the left-to-right hint.
     */
    override fun getOffsetX(): Int = -8

    override fun getOffsetY(): Int = 8
}
