/*
 * Shows a Lottie animation view that first slides into place from the corner of a given rectangle
 * and then plays. createView hides the paused view and registers a one-time global layout
 * listener. After layout, that listener measures the offset from rect's top-left to the view's
 * laid-out position and runs a 500 ms translation back to zero. When the translation starts, the
 * view becomes visible and completionStart runs. When it ends, playback begins, and a tap on the
 * view invokes completion.
 */
package app.guide

import android.graphics.RectF
import android.view.LayoutInflater
import android.view.View
import android.view.ViewTreeObserver
import android.view.animation.Animation
import android.view.animation.TranslateAnimation
import guidebase.GuidePage
import com.airbnb.lottie.LottieAnimationView
import com.evrarel.pixelworld.R

class GuideLottiePage(
        private var rect: RectF,
        private val completionStart: () -> Unit,
        private val completion: () -> Unit
) : GuidePage {

    override fun getOrder(): Int {
        return GuidePage.ANCHOR_OVER
    }

    override fun createView(inflater: LayoutInflater): View {
        val view = inflater.inflate(R.layout.guide_color_3, null, false)
        // The cast requires the root of guide_color_3 to be a LottieAnimationView.
        val animationView = view as LottieAnimationView
        animationView.setOnClickListener { performClick(it) }
        animationView.pauseAnimation()
        // The view stays invisible until the translation's onAnimationStart. This keeps it from
        // showing at its final spot before the slide begins.
        view.visibility = View.INVISIBLE
        view.viewTreeObserver?.addOnGlobalLayoutListener(LottieLayoutListener(animationView, this))
        return view
    }

    class LottieLayoutListener(
            private val animationView: LottieAnimationView,
            private val page: GuideLottiePage
    ) : ViewTreeObserver.OnGlobalLayoutListener {

        override fun onGlobalLayout() {
            // The listener removes itself first, so the translation is set up only on the first
            // layout pass and is not restarted by later passes.
            animationView.viewTreeObserver.removeOnGlobalLayoutListener(this)
            // The offset is measured from the laid-out position to the rectangle's corner. For
            // example, if rect.left is 100 and animationView.x is 300, x is -200, so the view
            // starts 200 px to the left and slides to 0.
            val x = page.rect.left - animationView.x
            val y = page.rect.top - animationView.y
            val animation = TranslateAnimation(x, 0f, y, 0f)
            animation.duration = 500L
            animation.setAnimationListener(LottieAnimationEndListener(animationView, page))
            animationView.startAnimation(animation)
        }
    }

    class LottieAnimationEndListener(
            private val animationView: LottieAnimationView,
            private val page: GuideLottiePage
    ) : Animation.AnimationListener {

        override fun onAnimationRepeat(animation: Animation) {
        }

        /**
         * Lottie playback begins only after the view has reached its laid-out position.
         */
        override fun onAnimationEnd(animation: Animation) {
            animationView.playAnimation()
        }

        /**
         * completionStart runs when the slide starts, not when playback begins.
         */
        override fun onAnimationStart(animation: Animation) {
            animationView.visibility = View.VISIBLE
            page.completionStart.invoke()
        }
    }

    private fun performClick(view: View) {
        completion.invoke()
    }

    override fun getSize(): Int {
        return GuidePage.FIT_CENTER
    }

    override fun isDismissible(): Boolean {
        return false
    }

    override fun getOffsetX(): Int {
        return 0
    }

    override fun getOffsetY(): Int {
        return 10
    }
}
