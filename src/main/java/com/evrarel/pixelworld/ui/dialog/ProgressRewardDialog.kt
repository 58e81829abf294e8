/*
 * Shows a full-screen, transparent reward dialog that moves a progress bar from an earlier value
 * to a new one, out of a total. create puts the three Long values into the fragment arguments, and
 * they are read lazily on first use. onCreateView inflates the layout, and bindViews looks up the
 * views, sets the bar's starting state and label, and queues the entry animations. When the
 * content card's pop-in ends, MainAnimListener plays a sound, shows the gain, animates the bar and
 * then dismisses. The shine and star listeners only reveal their views, and every dismissal
 * reaches dismissCallback through onDismiss.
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
import helper.ContextHelper
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import java.util.concurrent.TimeUnit

/**
 * Build it through create, so that the arguments hold all three values; requireArguments throws on
 * the first read of oldRight, right or total if no arguments were set.
 */
class ProgressRewardDialog : DialogFragment() {
    /**
     * These lateinit views are assigned in bindViews and read by the nested listeners, so any
     * access before onCreateView throws UninitializedPropertyAccessException.
     */
    lateinit var contentFrame: ConstraintLayout
    lateinit var mClContent: ConstraintLayout
    lateinit var mIvShine: ImageView
    lateinit var mIvStarLeft: ImageView
    lateinit var mIvStarRight: ImageView
    lateinit var mTvNumber: NumberRunTextView
    lateinit var mNumberProgress: AnimProgressBar
    lateinit var mTvProgress: TextView
    /**
     * Bundle.getLong returns 0L for a missing key, so an absent argument reads as zero rather than
     * failing.
     */
    private val oldRight: Long by lazy { requireArguments().getLong(ARGS_OLD_RIGHT) }
    private val right: Long by lazy { requireArguments().getLong(ARGS_RIGHT) }
    private val total: Long by lazy { requireArguments().getLong(ARGS_TOTAL) }
    /**
     * This is held only in memory and not in the arguments, so a fragment that the FragmentManager
     * restores starts with it null.
     */
    var dismissCallback: (() -> Unit)? = null


    /**
     * The card scales from 0.5 to 1 over 400 ms while fading in over 200 ms, and the shine grows
     * from 0 over 500 ms while fading in over 300 ms. Both sets start together, and the stars
     * follow 200 ms later.
     */
    private fun startEntryAnimations() {
        val scaleXAnimator1 = ObjectAnimator.ofFloat(mClContent, "scaleX", 0.5f, 1f)
        val scaleYAnimator1 = ObjectAnimator.ofFloat(mClContent, "scaleY", 0.5f, 1f)
        val aAnimator1 = ObjectAnimator.ofFloat(mClContent, "alpha", 0f, 1f)
        scaleXAnimator1.duration = 400
        scaleXAnimator1.interpolator = AnimInterpolator()
        scaleYAnimator1.duration = 400
        scaleYAnimator1.interpolator = AnimInterpolator()
        aAnimator1.duration = 200
        val animatorSet1 = AnimatorSet()
        // This set's end drives the rest of the reward sequence, because MainAnimListener starts
        // the bar there.
        animatorSet1.addListener(MainAnimListener(this))
        animatorSet1.playTogether(scaleXAnimator1, scaleYAnimator1, aAnimator1)
        animatorSet1.start()

        val scaleXAnimator2 = ObjectAnimator.ofFloat(mIvShine, "scaleX", 0f, 1f)
        val scaleYAnimator2 = ObjectAnimator.ofFloat(mIvShine, "scaleY", 0f, 1f)
        val aAnimator2 = ObjectAnimator.ofFloat(mIvShine, "alpha", 0f, 1f)
        scaleXAnimator2.duration = 500
        scaleXAnimator2.interpolator = AnimInterpolator()
        scaleYAnimator2.duration = 500
        scaleYAnimator2.interpolator = AnimInterpolator()
        aAnimator2.duration = 300
        val animatorSet2 = AnimatorSet()
        animatorSet2.addListener(ShineAnimListener(this))
        animatorSet2.playTogether(scaleXAnimator2, scaleYAnimator2, aAnimator2)
        animatorSet2.start()

        mIvStarLeft.postDelayed({
            startStarAnimations()
        }, 200)
    }

    /**
     * Each star scales up from 0 over 400 ms while it slides 50 dp sideways and 70 dp up into
     * place and tilts over 300 ms. The left star comes from +50 dp and ends at -30 degrees, the
     * right one mirrors it, and both stay tilted at the end.
     */
    private fun startStarAnimations() {
        val scaleXAnimatorLeft = ObjectAnimator.ofFloat(mIvStarLeft, "scaleX", 0f, 1f)
        val scaleYAnimatorLeft = ObjectAnimator.ofFloat(mIvStarLeft, "scaleY", 0f, 1f)
        val rotationAnimatorLeft = ObjectAnimator.ofFloat(mIvStarLeft, "rotation", 0f, -30f)
        val addxAnimatorLeft = ObjectAnimator.ofFloat(mIvStarLeft, "translationX", ContextHelper.dpToPx(50).toFloat(), 0f)
        val addyAnimatorLeft = ObjectAnimator.ofFloat(mIvStarLeft, "translationY", ContextHelper.dpToPx(70).toFloat(), 0f)
        scaleXAnimatorLeft.duration = 400
        scaleXAnimatorLeft.interpolator = AnimInterpolator()
        scaleYAnimatorLeft.duration = 400
        scaleYAnimatorLeft.interpolator = AnimInterpolator()
        rotationAnimatorLeft.duration = 300
        addxAnimatorLeft.duration = 300
        addyAnimatorLeft.duration = 300
        val animatorSetLeft = AnimatorSet()
        animatorSetLeft.addListener(StarLeftAnimListener(this))
        animatorSetLeft.playTogether(scaleXAnimatorLeft, scaleYAnimatorLeft, rotationAnimatorLeft, addxAnimatorLeft, addyAnimatorLeft)
        animatorSetLeft.start()

        val scaleXAnimatorRight = ObjectAnimator.ofFloat(mIvStarRight, "scaleX", 0f, 1f)
        val scaleYAnimatorRight = ObjectAnimator.ofFloat(mIvStarRight, "scaleY", 0f, 1f)
        val rotationAnimatorRight = ObjectAnimator.ofFloat(mIvStarRight, "rotation", 0f, 30f)
        val addxAnimatorRight = ObjectAnimator.ofFloat(mIvStarRight, "translationX", -ContextHelper.dpToPx(50).toFloat(), 0f)
        val addyAnimatorRight = ObjectAnimator.ofFloat(mIvStarRight, "translationY", ContextHelper.dpToPx(70).toFloat(), 0f)
        scaleXAnimatorRight.duration = 400
        scaleXAnimatorRight.interpolator = AnimInterpolator()
        scaleYAnimatorRight.duration = 400
        scaleYAnimatorRight.interpolator = AnimInterpolator()
        rotationAnimatorRight.duration = 300
        addxAnimatorRight.duration = 300
        addyAnimatorRight.duration = 300
        val animatorSetRight = AnimatorSet()
        animatorSetRight.addListener(StarRightAnimListener(this))
        animatorSetRight.playTogether(scaleXAnimatorRight, scaleYAnimatorRight, rotationAnimatorRight, addxAnimatorRight, addyAnimatorRight)
        animatorSetRight.start()
    }

    /**
     * This uses commit(), not commitAllowingStateLoss(), so calling it after the host has saved
     * its state throws IllegalStateException.
     */
    fun showDialog(manager: FragmentManager, tag: String) {
        val transaction = manager.beginTransaction()
        transaction.setTransition(FragmentTransaction.TRANSIT_NONE)
        transaction.add(this, tag)
        transaction.commit()
    }

    /**
     * dismissAllowingStateLoss lets a tap close the dialog even after the host has saved its
     * state.
     */
    private fun dismissOnClick(view: View) {
        dismissAllowingStateLoss()
    }

    private fun playSound(resId: Int) {
    }

    /**
     * This must run before any animation, since the listeners read the lateinit views assigned
     * here.
     */
    fun bindViews(rootView: View) {
        playSound(R.raw.sound_progress)

        contentFrame = rootView.findViewById(R.id.flContent)
        mClContent = rootView.findViewById(R.id.clContent)

        mIvShine = rootView.findViewById(R.id.ivShine)
        mIvStarLeft = rootView.findViewById(R.id.ivStarLeft)
        mIvStarRight = rootView.findViewById(R.id.ivStarRight)
        mTvNumber = rootView.findViewById(R.id.tvNumber)
        mNumberProgress = rootView.findViewById(R.id.numberProgress)
        mTvProgress = rootView.findViewById(R.id.tvNumberProgress)

        // A tap dismisses at any time, even during the animations, and onDismiss still calls
        // dismissCallback.
        mClContent.setOnClickListener { dismissOnClick(it) }
        ContextHelper.runOnLayout(mClContent) {
            startEntryAnimations()
        }

        // Both values are cut to Int with toInt, so totals above Int.MAX_VALUE wrap. For example,
        // total 10 and oldRight 3 start the bar at 3 of 10.
        mNumberProgress.max = total.toInt()
        mNumberProgress.progress = oldRight.toInt()
        // The label is built from right, the new value, while the bar still starts at oldRight.
        val progress = TownletUtil.getProgress(total, right)
        mTvProgress.text = TownletUtil.getProgressText(progress, 100f)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState)
        // A dialog without a window is returned unstyled.
        val window = dialog.window ?: return dialog
        // Window features must be requested before any content is added, and onCreateDialog runs
        // before the view is attached.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN)
        // A transparent background, zero decor padding and MATCH_PARENT size let the inflated
        // layout cover the whole screen.
        window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        window.decorView.setPadding(0, 0, 0, 0)
        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        return dialog
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // The dialog already exists when onCreateView runs, so its window can take the animation
        // style here.
        dialog?.window?.setWindowAnimations(R.style.animate_dialog)
        val rootView = inflater.inflate(R.layout.dialog_progress, container, false)
        bindViews(rootView)
        return rootView
    }

    /**
     * This runs for every way of closing the dialog: a tap, the automatic dismiss after the bar,
     * or the back key.
     */
    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        dismissCallback?.invoke()
    }

    /**
     * This returns early when the view or activity is missing; otherwise it sets dimAmount to 0 so
     * nothing behind the window is darkened.
     */
    override fun onStart() {
        if (view == null || activity == null) return
        super.onStart()

        val lp = dialog?.window?.attributes
        lp?.dimAmount = 0.0f
        dialog?.window?.attributes = lp
    }

    /**
     * Each listener holds a strong reference to the dialog and reaches its views and values
     * through it.
     */
    class MainAnimListener(private val dialog: ProgressRewardDialog) : Animator.AnimatorListener {
        override fun onAnimationRepeat(animation: Animator) {
        }

        override fun onAnimationEnd(animation: Animator) {
            // The sound plays only while the dialog is still attached to an activity.
            dialog.activity?.let { SoundPoolPlayerUtil.playOld(it, R.raw.sound_progress, 940) }

            // The number shows the gain, not the new value. For example, oldRight 3 and right 5
            // give add 2, which is passed with total 10.
            val add = dialog.run { right - oldRight }
            val progress = dialog.run { TownletUtil.getProgress(total, add) }
            val progressText = TownletUtil.getProgressTextNoPer(progress, 100f)
            dialog.mTvNumber.setPer("%")
            dialog.mTvNumber.setContent(progressText)

            // The bar animates from oldRight to right over 1000 ms. Once it finishes, a completion
            // is delayed 500 ms, observed on the main thread, and then the dialog dismisses itself.
            dialog.mNumberProgress.animateProgress(dialog.right, dialog.total, dialog.oldRight, 1000) {
                // The Observable emits nothing and completes at once, so its onNext and onError
                // handlers are empty and only the completion handler acts.
                Observable.create<Unit> {
                    it.onComplete()
                }
                        .delaySubscription(500, TimeUnit.MILLISECONDS)
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe({}, {}, {
                            dialog.dismissAllowingStateLoss()
                        })
            }
        }

        override fun onAnimationCancel(animation: Animator) {
        }

        override fun onAnimationStart(animation: Animator) {
            // The card is revealed only once the set begins, when its scale and alpha already hold
            // their starting values.
            dialog.mClContent.visibility = View.VISIBLE
        }
    }

    /**
     * Only onAnimationStart acts, revealing the shine as its set begins.
     */
    class ShineAnimListener(private val dialog: ProgressRewardDialog) : Animator.AnimatorListener {
        override fun onAnimationRepeat(animation: Animator) {
        }

        override fun onAnimationEnd(animation: Animator) {
        }

        override fun onAnimationCancel(animation: Animator) {
        }

        override fun onAnimationStart(animation: Animator) {
            dialog.mIvShine.visibility = View.VISIBLE
        }

    }

    /**
     * This reveals the left star when its set begins and ignores every other callback.
     */
    class StarLeftAnimListener(private val dialog: ProgressRewardDialog) : Animator.AnimatorListener {
        override fun onAnimationRepeat(animation: Animator) {
        }

        override fun onAnimationEnd(animation: Animator) {
        }

        override fun onAnimationCancel(animation: Animator) {
        }

        override fun onAnimationStart(animation: Animator) {
            dialog.mIvStarLeft.visibility = View.VISIBLE
        }

    }

    /**
     * This reveals the right star when its set begins and ignores every other callback.
     */
    class StarRightAnimListener(private val dialog: ProgressRewardDialog) : Animator.AnimatorListener {
        override fun onAnimationRepeat(animation: Animator) {
        }

        override fun onAnimationEnd(animation: Animator) {
        }

        override fun onAnimationCancel(animation: Animator) {
        }

        override fun onAnimationStart(animation: Animator) {
            dialog.mIvStarRight.visibility = View.VISIBLE
        }

    }

    /**
     * These keys link create to the lazy properties, which must read with the same strings.
     */
    companion object {
        private const val ARGS_OLD_RIGHT = "ARGS_OLD_RIGHT"
        private const val ARGS_RIGHT = "ARGS_RIGHT"
        private const val ARGS_TOTAL = "ARGS_TOTAL"

        /**
         * The values go into arguments so that they survive recreation. No ordering among
         * oldRight, right and total is checked here.
         */
        fun create(oldRight: Long, right: Long, total: Long, dismissCallback: (() -> Unit)?): ProgressRewardDialog {
            return ProgressRewardDialog().apply {
                val args = Bundle().apply {
                    putLong(ARGS_OLD_RIGHT, oldRight)
                    putLong(ARGS_RIGHT, right)
                    putLong(ARGS_TOTAL, total)
                }
                arguments = args
                this.dismissCallback = dismissCallback
            }
        }
    }
}
