/*
 * Animates a ProgressBar from an old value to a new one. animateProgress stores the start and
 * target, then runs a 0-to-1 ValueAnimator whose frames updateProgressFrame maps onto that range.
 * When the animation ends, the bar is set to the target and the completion callback runs.
 */
package com.evrarel.pixelworld.ui.widget

import android.animation.Animator
import android.animation.ValueAnimator
import android.content.Context
import android.util.AttributeSet
import android.widget.ProgressBar

class AnimProgressBar @JvmOverloads constructor(
    context: Context,
    attributeSet: AttributeSet? = null,
    defStyle: Int = 0
) : ProgressBar(context, attributeSet, defStyle) {
    private var startProgress = 0f
    private var totalProgress = 0f
    private var targetProgress = 0f

    fun animateProgress(
        right: Long,
        total: Long,
        oldRight: Long = 0,
        countTime: Int = 300,
        completion: () -> Unit
    ) {

        targetProgress = right.toFloat()
        totalProgress = total.toFloat()
        startProgress = oldRight.toFloat()
        // The distance to cover is the target minus the start, so oldRight 20 and right 50 give a
        // delta of 30 and frames run from 20 to 50.
        val delta = if (startProgress != 0f) targetProgress - startProgress else targetProgress

        ValueAnimator.ofFloat(0f, 1f).apply {
            duration = countTime.toLong()
            addUpdateListener {
                updateProgressFrame(delta, this@AnimProgressBar, it)
            }
            addListener(object : Animator.AnimatorListener {
                override fun onAnimationRepeat(animation: Animator) {
                }

                override fun onAnimationEnd(animation: Animator) {
                    // Frames are truncated by toInt, so the last frame can land one below the
                    // target; this sets the exact value before completion runs.
                    progress = targetProgress.toInt()
                    completion()
                }

                override fun onAnimationCancel(animation: Animator) {
                }

                override fun onAnimationStart(animation: Animator) {
                }
            })

        }.start()
    }

    // Advances from the start value by the animated fraction, never past the target
    private fun updateProgressFrame(delta: Float, progressBar: AnimProgressBar, animation: ValueAnimator) {
        // With fraction 0.5, start 20 and delta 30, this gives 35.
        val frameProgress = (animation.animatedValue as Float * delta + startProgress)
        progressBar.progress = (if (frameProgress > targetProgress) targetProgress else frameProgress).toInt()
    }
}
