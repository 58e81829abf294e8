/*
 * A full-screen, see-through loading dialog that shows a frame animation, a pair of cloud images,
 * or both, depending on an int mode stored in its arguments by the companion `invoke`. `onCreate`
 * reads the mode and loads the matching drawable and cloud bitmaps, and `onViewCreated` then shows
 * or hides the views. `dismiss` and `dismissAllowingStateLoss` both route through
 * `animateDismiss`, so the fragment is removed only after the loading image slides away and the
 * clouds part. Cancelling runs `endCallback` and, in the cloud modes, also finishes the host
 * activity.
 */
package com.evrarel.pixelworld.ui.dialog

import android.animation.Animator
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.app.Dialog
import android.content.DialogInterface
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.AnimationDrawable
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import androidx.core.content.ContextCompat
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentTransaction
import com.evrarel.pixelworld.R
import com.evrarel.pixelworld.bitmapCache.BitmapCache
import ext.ctx
import databinding.LoadingBinding

class LoadingFragment: DialogFragment() {

    /**
     * Throws outside the view's lifetime, from `onCreateView` until `onDestroyView` clears
     * `_binding`.
     */
    private val binding get() = _binding!!
    private var _binding: LoadingBinding? = null

    /**
     * Called and then cleared in `onCancel`, so one cancel runs it at most once.
     */
    var endCallback: (()->Unit)? = null

    private var mode = MODE_ANIM
    /**
     * Set on both branches of `onCreate`, which `onDestroyView` depends on when it reads
     * `isRunning`.
     */
    private lateinit var mLoadingDrawable: AnimationDrawable

    private var cloudLeft: Bitmap? = null
    private var cloudRight: Bitmap? = null


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // A missing arguments bundle or key falls back to `MODE_ANIM`.
        mode = arguments?.getInt(ARGS_MODE, MODE_ANIM) ?: MODE_ANIM
        // The cloud modes use `superman_loading`, and every other mode, including unknown values,
        // uses `general_loading` with no cloud bitmaps.
        if (mode == MODE_CLOUDS || mode == MODE_ANIM_CLOUDS) {
            cloudLeft = BitmapCache.of(this).loadBitmap(ASSETS_CLOUD_LEFT)
            cloudRight = BitmapCache.of(this).loadBitmap(ASSETS_CLOUD_RIGHT)
            mLoadingDrawable = ContextCompat.getDrawable(ctx, R.drawable.superman_loading) as AnimationDrawable
        } else {
           mLoadingDrawable = ContextCompat.getDrawable(ctx, R.drawable.general_loading) as AnimationDrawable
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState)
        dialog.window?.apply {
            // Transparent background, zero decor padding and `MATCH_PARENT` layout together make
            // the dialog cover the whole screen with no frame.
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
            setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN
            )
            setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            decorView.setPadding(0, 0, 0, 0)
            setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        }
        return dialog
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        _binding = LoadingBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // The drawable is started in `setLoadingVisible`, so it is stopped here along with the
        // views that display it.
        if (mLoadingDrawable.isRunning) {
            mLoadingDrawable.stop()
        }
        _binding = null
    }

    override fun onStart() {
        super.onStart()
        // In the cloud modes the dim behind the window is set to 0, so the host stays fully
        // visible, while `MODE_ANIM` keeps the default dim.
        if (mode != MODE_ANIM) {
            val lp = dialog?.window?.attributes
            lp?.dimAmount = 0f
            dialog?.window?.attributes = lp
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        dialog?.window?.apply {
            setWindowAnimations(R.style.animate_dialog)
        }

        // An unknown mode falls to the `else` branch and shows both parts, with null cloud
        // bitmaps, since `onCreate` loaded none.
        when(mode) {
            MODE_ANIM -> {
                setLoadingVisible(true)
                setCloudsVisible(false)
            }

            MODE_CLOUDS -> {
                setLoadingVisible(false)
                setCloudsVisible(true)
            }

            else -> {
                setLoadingVisible(true)
                setCloudsVisible(true)
            }
        }
    }

    /**
     * With `true` it attaches and starts the animation but leaves the view's visibility as the
     * layout set it, and with `false` it only hides the view.
     */
    private fun setLoadingVisible(flag: Boolean) {
        if (flag) {
            binding.loadingImage?.setImageDrawable(mLoadingDrawable)
            mLoadingDrawable.start()
        } else {
            binding.loadingImage?.visibility = View.GONE
        }
    }

    private fun setCloudsVisible(flag: Boolean) {
        if (flag) {
            binding.cloudLeftImage?.setImageBitmap(cloudLeft)
            binding.cloudRightImage?.setImageBitmap(cloudRight)
        } else {
            binding.cloudLeftImage?.visibility = View.GONE
            binding.cloudRightImage?.visibility = View.GONE
        }
    }

    override fun dismiss() {
        // The dismiss runs after the animation, when the host may have saved its state already.
        animateDismiss {
            super.dismissAllowingStateLoss()
        }
    }

    override fun dismissAllowingStateLoss() {
        animateDismiss {
            super.dismissAllowingStateLoss()
        }
    }

    // Slides the loading image away and then the clouds apart before running endCallback.
    private fun animateDismiss(endCallback: ()->Unit) {
        // With no view, or with the clouds hidden as in `MODE_ANIM`, removal happens at once
        // without animating.
        val cloudView = _binding?.cloudLeftImage ?: run {
            endCallback()
            return
        }
        if (cloudView.visibility != View.VISIBLE) {
            endCallback()
            return
        }

        // The offset runs from 0 to the left cloud's width, so each cloud moves outward by that
        // width, left to negative X and right to positive X.
        val cloudsAnimator = ValueAnimator.ofFloat(0f, binding.cloudLeftImage.width.toFloat())
            .apply {
                addUpdateListener { updateCloudOffset(it) }
                duration = 500
            }

        val loadingAnimator = ObjectAnimator.ofFloat(binding.loadingImage, "translationX", 0f, binding.cloudLeftImage.width.toFloat())
            .apply {
                // The loading image is hidden only in MODE_CLOUDS. In that mode its slide takes
                // 200 ms instead of 500.
                this.duration = if (binding.loadingImage?.visibility == View.VISIBLE) 500 else 200
            }

        // The loading image slides first and the clouds then part, e.g. 500 + 500 ms = 1 s before
        // the callback.
        AnimatorSet().apply {
            play(cloudsAnimator)
                .after(loadingAnimator)
            addListener(EndCallbackListener(endCallback))
            start()
        }

    }

    private fun updateCloudOffset(value: ValueAnimator) {
        // Animator updates can still arrive after the view is destroyed, when `binding` would
        // throw.
        if (view == null) return
        val offset = value.animatedValue as Float
        binding.cloudLeftImage.translationX = -offset
        binding.cloudRightImage.translationX = offset
    }

    override fun onCancel(dialog: DialogInterface) {
        endCallback?.invoke()
        endCallback = null
        // In cloud modes the host activity is closed after the callback runs.
        if (mode == MODE_ANIM_CLOUDS || mode == MODE_CLOUDS) {
            activity?.finish()
        }
        super.onCancel(dialog)
    }

    fun showInTransaction(manager: FragmentManager, tag: String) {
        manager.beginTransaction()
            .setTransition(FragmentTransaction.TRANSIT_NONE)
            .add(this, tag)
            .commit()
    }

    class EndCallbackListener(private val callback: ()->Unit): Animator.AnimatorListener {
        override fun onAnimationStart(animation: Animator) {}

        override fun onAnimationEnd(animation: Animator) {
            callback()
        }

        override fun onAnimationCancel(animation: Animator) {}

        override fun onAnimationRepeat(animation: Animator) {}
    }

    companion object {
        private const val ASSETS_CLOUD_LEFT = "loading/cloud_open_l.png"
        private const val ASSETS_CLOUD_RIGHT = "loading/cloud_open_r.png"

        private const val ARGS_MODE = "ARGS_MODE"

        // 模式1：只有动画
        private const val MODE_ANIM = 1
        // 模式2：只有云朵
        private const val MODE_CLOUDS = 2
        // 模式3：动画和云朵
        private const val MODE_ANIM_CLOUDS = 3


        /**
         * Lets Kotlin callers write `LoadingFragment(2)` and Java callers `newInstance(2)`, and
         * because the mode lives in the arguments it survives recreation.
         */
        @JvmName("newInstance")
        operator fun invoke(mode: Int): LoadingFragment {
            return LoadingFragment().apply {
                arguments = Bundle().apply {
                    putInt(ARGS_MODE, mode)
                }
            }
        }
    }
}
