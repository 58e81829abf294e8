/*
 * Shows a full-screen dialog with a transparent background that reports progress from an old count
 * to a new count out of a total, then closes itself. The three counts come in through the fragment
 * arguments set by newInstance and are read lazily. initRootView binds the views, sets the bar to
 * the old count and fills the label text. Once the content view is ready, it runs entry animations
 * for the content, the shine image and, 200 ms later, the two stars. When the content animation
 * ends, it plays a sound, runs the number and bar animations, and dismisses the dialog 500 ms
 * after the bar's callback runs. Every dismissal, including a tap on the content, invokes
 * onDismissCallback.
 */
package com.evrarel.pixelworld.ui.dialog

import android.animation.Animator
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.app.Dialog
import android.content.DialogInterface
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentTransaction
import com.evrarel.pixelworld.R
import com.evrarel.pixelworld.music.SoundPoolPlayerUtil
import com.evrarel.pixelworld.ui.widget.AnimProgressBar
import com.evrarel.pixelworld.ui.widget.NumberRunTextView
import com.evrarel.pixelworld.utils.TownletUtil
import util.ContextHelper
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import java.util.concurrent.TimeUnit

class ProDialogFragment : DialogFragment() {
    /**
     * Bound by initRootView from the dialog_progress layout; reading any of these before
     * onCreateView has run throws UninitializedPropertyAccessException.
     */
    lateinit var mFlContent: ConstraintLayout
    lateinit var mClContent: ConstraintLayout
    lateinit var mIvShine: ImageView
    lateinit var mIvStarLeft: ImageView
    lateinit var mIvStarRight: ImageView
    lateinit var mTvNumber: NumberRunTextView
    lateinit var mNumberProgress: AnimProgressBar
    lateinit var mTvProgress: TextView

    /**
     * Each value is read once, on first use. requireArguments throws IllegalStateException if no
     * arguments were set, and a missing key reads as 0.
     */
    private val oldRightValue by lazy { requireArguments().getLong(ARGS_OLD_RIGHT) }
    private val rightValue by lazy { requireArguments().getLong(ARGS_RIGHT) }
    private val totalValue by lazy { requireArguments().getLong(ARGS_TOTAL) }

    /**
     * Invoked from onDismiss after every dismissal. It is kept only in this field, not in the
     * arguments Bundle.
     */
    var onDismissCallback: (() -> Unit)? = null

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState)
        val win = dialog.window
        if (win != null) {
            // Requested here, before the fragment installs the content view, because Android
            // rejects window feature requests once content has been added.
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
            win.setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN)
            win.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            win.decorView.setPadding(0, 0, 0, 0)
            // Together with the transparent background and zero padding, this lets the layout
            // cover the whole screen instead of sitting in a framed dialog box.
            win.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        }


        return dialog
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Applies the animate_dialog window animations; the safe calls skip this when there is no
        // dialog or window.
        dialog?.window?.setWindowAnimations(R.style.animate_dialog)
        val root = inflater.inflate(R.layout.dialog_progress, container, false)
        initRootView(root)
        return root
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        onDismissCallback?.invoke()
    }

    override fun onStart() {
        // Returns before super.onStart() when there is no view or no host activity, so the dim
        // change below is applied only when both exist.
        if (view == null || activity == null) return
        super.onStart()

        val lp = dialog?.window?.attributes
        //设置背景遮罩层透明度为0表示全透明，这样就可以看到背后的Activity
        lp?.dimAmount = 0f
        dialog?.window?.attributes = lp
    }

    /**
     * commit, unlike commitAllowingStateLoss, throws if the manager's state is already saved, so
     * call this while the host is active.
     */
    fun showFragment(manager: FragmentManager, tag: String) {
        val ft = manager.beginTransaction()
        ft.setTransition(FragmentTransaction.TRANSIT_NONE)
        ft.add(this, tag)
        ft.commit()
    }

    fun initRootView(rootView: View) {
        playSound(R.raw.sound_progress)
        mFlContent = rootView.findViewById(R.id.flContent)
        mClContent = rootView.findViewById(R.id.clContent)
        mIvShine = rootView.findViewById(R.id.ivShine)
        mIvStarLeft = rootView.findViewById(R.id.ivStarLeft)
        mIvStarRight = rootView.findViewById(R.id.ivStarRight)
        mTvNumber = rootView.findViewById(R.id.tvNumber)
        mNumberProgress = rootView.findViewById(R.id.numberProgress)
        mTvProgress = rootView.findViewById(R.id.tvNumberProgress)

        // A tap anywhere on the content card closes the dialog early, and the dismiss callback
        // still fires.
        mClContent.setOnClickListener(this::onCloseClick)

        ContextHelper.runWhenReady(mClContent) {
            // The card grows from half size to full over 400 ms while fading in over 200 ms. The
            // set ends when its longest child does, so onAnimationEnd fires after about 400 ms.
            val animScaleX = ObjectAnimator.ofFloat(mClContent, "scaleX", 0.5f, 1f)
            val animScaleY = ObjectAnimator.ofFloat(mClContent, "scaleY", 0.5f, 1f)
            val animAlpha = ObjectAnimator.ofFloat(mClContent, "alpha", 0f, 1f)
            animScaleX.duration = 400
            animScaleX.interpolator = ScaleInterpolator()
            animScaleY.duration = 400
            animScaleY.interpolator = ScaleInterpolator()
            animAlpha.duration = 200

            val animatorSet = AnimatorSet()
            animatorSet.addListener(object : Animator.AnimatorListener {
                override fun onAnimationRepeat(animation: Animator) {
                }

                override fun onAnimationEnd(animation: Animator) {
                    activity?.let { SoundPoolPlayerUtil.playOld(it, R.raw.sound_progress, 940) }
                    // Example: oldRight 3, right 5 and total 10 give getProgress(10, 2), so the
                    // running number shows only this step's gain. The label set at the end of
                    // initRootView uses getProgress(10, 5) instead.
                    val progressStr = TownletUtil.getProgressTextNoPer(TownletUtil.getProgress(totalValue, rightValue - oldRightValue), 100f)
                    mTvNumber.setPer("%")
                    mTvNumber.setContent(progressStr)
                    // Moves the bar using right, total and the old value, with 1_000 as the
                    // duration argument; the block passed last is run by animateProgress and
                    // schedules the dismissal.
                    mNumberProgress.animateProgress(rightValue, totalValue, oldRightValue, 1_000) {
                        // The Observable completes at once. delaySubscription postpones that by
                        // 500 ms, and observeOn moves the completion to the main thread, where the
                        // dismiss runs. The empty next and error handlers exist only to fill the
                        // three-handler subscribe.
                        Observable.create<Unit> {
                            it.onComplete()
                        }
                            .delaySubscription(500, TimeUnit.MILLISECONDS)
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe({

                            }, {

                            }, {
                                // AllowingStateLoss lets the dismissal go through even if the
                                // host's state was saved during the delay.
                                dismissAllowingStateLoss()
                            })
                    }
                }

                override fun onAnimationCancel(animation: Animator) {
                }

                override fun onAnimationStart(animation: Animator) {
                    // Set at the start, so the card becomes visible on the first animated frame,
                    // at half size and zero alpha.
                    mClContent.visibility = View.VISIBLE
                }
            })
            animatorSet.playTogether(animScaleX, animScaleY, animAlpha)
            animatorSet.start()

            // The shine scales up from nothing over 500 ms and fades in over 300 ms, running
            // alongside the content set rather than after it.
            val animShineScaleX = ObjectAnimator.ofFloat(mIvShine, "scaleX", 0f, 1f)
            val animShineScaleY = ObjectAnimator.ofFloat(mIvShine, "scaleY", 0f, 1f)
            val animShineAlpha = ObjectAnimator.ofFloat(mIvShine, "alpha", 0f, 1f)
            animShineScaleX.duration = 500
            animShineScaleX.interpolator = ScaleInterpolator()
            animShineScaleY.duration = 500
            animShineScaleY.interpolator = ScaleInterpolator()
            animShineAlpha.duration = 300

            val animatorShineSet = AnimatorSet()
            animatorShineSet.addListener(object : Animator.AnimatorListener {
                override fun onAnimationRepeat(animation: Animator) {
                }

                override fun onAnimationEnd(animation: Animator) {
                }

                override fun onAnimationCancel(animation: Animator) {
                }

                override fun onAnimationStart(animation: Animator) {
                    mIvShine.visibility = View.VISIBLE
                }
            })
            animatorShineSet.playTogether(animShineScaleX, animShineScaleY, animShineAlpha)
            animatorShineSet.start()

            // The stars begin 200 ms after this post, while the content card is still scaling.
            mIvStarLeft.postDelayed({
                animateStars()
            }, 200)
        }

        // The bar starts at the old count. toInt keeps only the low 32 bits, so counts above
        // Int.MAX_VALUE wrap around.
        mNumberProgress.setMax(totalValue.toInt())
        mNumberProgress.setProgress(oldRightValue.toInt())

        // The label shows the overall new value at once; for total 10 and right 5 it formats
        // getProgress(10, 5) against 100f.
        val textProgress = TownletUtil.getProgress(totalValue, rightValue)
        mTvProgress.setText(TownletUtil.getProgressText(textProgress, 100f))
    }

    private fun onCloseClick(view: View) {
        dismissAllowingStateLoss()
    }

    private fun playSound(sound: Int) {
        // Intentionally does nothing; the sound is played when the content animation ends.
    }

    /**
     * Each star grows from zero size over 400 ms. Over 300 ms it slides back to its layout
     * position from 70 dp below and 50 dp to one side, while turning 30 degrees.
     */
    private fun animateStars() {
        val animScaleX = ObjectAnimator.ofFloat(mIvStarLeft, "scaleX", 0f, 1f)
        val animScaleY = ObjectAnimator.ofFloat(mIvStarLeft, "scaleY", 0f, 1f)
        val animRotation = ObjectAnimator.ofFloat(mIvStarLeft, "rotation", 0f, -30f)
        // The left star starts 50 dp to the right of its place and ends tilted to -30 degrees.
        val animTransX = ObjectAnimator.ofFloat(mIvStarLeft, "translationX", ContextHelper.dpToPx(50).toFloat(), 0f)
        val animTransY = ObjectAnimator.ofFloat(mIvStarLeft, "translationY", ContextHelper.dpToPx(70).toFloat(), 0f)
        animScaleX.duration = 400
        animScaleX.interpolator = ScaleInterpolator()
        animScaleY.duration = 400
        animScaleY.interpolator = ScaleInterpolator()
        animRotation.duration = 300
        animTransX.duration = 300
        animTransY.duration = 300

        val animatorSet = AnimatorSet()
        animatorSet.addListener(object : Animator.AnimatorListener {
            override fun onAnimationRepeat(animation: Animator) {
            }

            override fun onAnimationEnd(animation: Animator) {
            }

            override fun onAnimationCancel(animation: Animator) {
            }

            override fun onAnimationStart(animation: Animator) {
                mIvStarLeft.visibility = View.VISIBLE
            }
        })
        animatorSet.playTogether(animScaleX, animScaleY, animRotation, animTransX, animTransY)
        animatorSet.start()

        // The right star mirrors the left one: it starts 50 dp to the left and ends tilted to +30
        // degrees.
        val animScaleXR = ObjectAnimator.ofFloat(mIvStarRight, "scaleX", 0f, 1f)
        val animScaleYR = ObjectAnimator.ofFloat(mIvStarRight, "scaleY", 0f, 1f)
        val animRotationR = ObjectAnimator.ofFloat(mIvStarRight, "rotation", 0f, 30f)
        val animTransXR = ObjectAnimator.ofFloat(mIvStarRight, "translationX", -ContextHelper.dpToPx(50).toFloat(), 0f)
        val animTransYR = ObjectAnimator.ofFloat(mIvStarRight, "translationY", ContextHelper.dpToPx(70).toFloat(), 0f)
        animScaleXR.duration = 400
        animScaleXR.interpolator = ScaleInterpolator()
        animScaleYR.duration = 400
        animScaleYR.interpolator = ScaleInterpolator()
        animRotationR.duration = 300
        animTransXR.duration = 300
        animTransYR.duration = 300

        val animatorSetR = AnimatorSet()
        animatorSetR.addListener(object : Animator.AnimatorListener {
            override fun onAnimationRepeat(animation: Animator) {
            }

            override fun onAnimationEnd(animation: Animator) {
            }

            override fun onAnimationCancel(animation: Animator) {
            }

            override fun onAnimationStart(animation: Animator) {
                mIvStarRight.visibility = View.VISIBLE
            }
        })
        animatorSetR.playTogether(animScaleXR, animScaleYR, animRotationR, animTransXR, animTransYR)
        animatorSetR.start()
    }

    /**
     * These are the keys for the arguments Bundle, whose values are restored with the fragment
     * after recreation.
     */
    companion object Factory {
        private const val ARGS_OLD_RIGHT = "ARGS_OLD_RIGHT"
        private const val ARGS_RIGHT = "ARGS_RIGHT"
        private const val ARGS_TOTAL = "ARGS_TOTAL"

        /**
         * Instances should be built here, so that the three lazy fields find their keys in the
         * arguments.
         */
        fun newInstance(oldRight: Long, right: Long, total: Long, onDismissCallback: (() -> Unit)?) = ProDialogFragment().apply {
            arguments = Bundle().apply {
                putLong(ARGS_OLD_RIGHT, oldRight)
                putLong(ARGS_RIGHT, right)
                putLong(ARGS_TOTAL, total)
            }
            this.onDismissCallback = onDismissCallback
        }
    }
}
