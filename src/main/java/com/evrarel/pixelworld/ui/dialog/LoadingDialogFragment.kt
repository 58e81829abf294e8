/*
 * Shows a full-screen loading dialog in one of several modes: an animated loading drawable, a pair
 * of cloud images, or both. The mode goes through the fragment arguments to onCreate, which picks
 * the drawable and loads cloud bitmaps; onViewCreated then shows or hides the views. Each dismiss
 * first slides the loading image aside and parts the clouds, closing only when that animation
 * ends.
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
import app.bitmap.BitmapManagerProvider
import com.evrarel.pixelworld.R
import app.binding.LoadingDialogBinding
import helper.ContextHelper

class LoadingDialogFragment: DialogFragment() {

    companion object {
        /**
         * Keeping the mode in the arguments lets it survive fragment recreation; onCreate reads it
         * back with 1 as the default.
         */
        fun newInstance(mode: Int): LoadingDialogFragment {
            val fragment = LoadingDialogFragment()
            val args = Bundle()
            args.putInt("ARGS_MODE", mode)
            fragment.arguments = args
            return fragment
        }
    }

    /**
     * Fires at most once, because onCancel clears it after invoking it.
     */
    private var cancelCallback: (() -> Unit)? = null
    /**
     * onCreate assigns it on both branches, so it is ready before onViewCreated and onDestroyView
     * use it.
     */
    private lateinit var mLoadingDrawable: AnimationDrawable

    private var mode: Int = 1
    private var cloudLeftBitmap: Bitmap? = null
    private var cloudRightBitmap: Bitmap? = null

    private var binding: LoadingDialogBinding? = null
    /**
     * Throws if read before onCreateView or after onDestroyView, when binding is null.
     */
    private val mBinding get() = binding!!

    private fun showLoading(isShow: Boolean) {
        if (isShow) {
            mBinding.ivLoading?.setImageDrawable(mLoadingDrawable)
            mLoadingDrawable.start()
        } else {
            mBinding.ivLoading?.visibility = View.GONE
        }
    }

    private fun showClouds(isShow: Boolean) {
        if (isShow) {
            mBinding.ivCloudLeft?.setImageBitmap(cloudLeftBitmap)
            mBinding.ivCloudRight?.setImageBitmap(cloudRightBitmap)
        } else {
            mBinding.ivCloudLeft?.visibility = View.GONE
            mBinding.ivCloudRight?.visibility = View.GONE
        }
    }

    private fun playOpenAnimation(endCallback: () -> Unit) {
        // With the clouds not visible, as in mode 1, or with no binding left, the callback runs at
        // once without animating.
        if (binding?.ivCloudLeft?.visibility != View.VISIBLE) {
            endCallback.invoke()
            return
        }

        // The clouds move apart by the left cloud's width: for a width of 300 px the left ends at
        // translationX -300 and the right at +300.
        val animator = ValueAnimator.ofFloat(0F, mBinding.ivCloudLeft.width.toFloat())
        animator.addUpdateListener {
            // Updates can still arrive after onDestroyView, when mBinding would throw, so they are
            // ignored once the view is gone.
            if (view == null) return@addUpdateListener
            val curValue = it.animatedValue as Float
            mBinding.ivCloudLeft.translationX = -curValue
            mBinding.ivCloudRight.translationX = curValue
        }
        animator.duration = 500

        val logoAnimator = ObjectAnimator.ofFloat(mBinding.ivLoading, "translationX", 0F, mBinding.ivCloudLeft.width.toFloat())
        // When the loading image is hidden, as in mode 2, this 200 ms run only acts as a short
        // pause before the clouds move.
        logoAnimator.duration = if (mBinding.ivLoading?.visibility == View.VISIBLE) 500 else 200

        val animatorSet = AnimatorSet()
        // after() starts the cloud animator once the logo animator ends, so a full run takes 1000
        // ms with the loading image shown and 700 ms without.
        animatorSet.play(animator).after(logoAnimator)
        animatorSet.addListener(object : Animator.AnimatorListener {
            override fun onAnimationRepeat(animation: Animator) {
            }

            override fun onAnimationEnd(animation: Animator) {
                endCallback.invoke()
            }

            override fun onAnimationCancel(animation: Animator) {
            }

            override fun onAnimationStart(animation: Animator) {
            }

        })
        animatorSet.start()
    }

    fun showDialog(manager: FragmentManager, tag: String) {
        // DialogFragment shows its dialog when the added fragment starts, so no show() call is
        // needed here.
        val ft = manager.beginTransaction()
        ft.setTransition(FragmentTransaction.TRANSIT_NONE)
        ft.add(this, tag)
        ft.commit()
    }

    override fun dismiss() {
        // The dismiss runs after the animation, when the host may have saved its state already.
        playOpenAnimation {
            // super reaches DialogFragment's own version directly, so the animation is not started
            // a second time.
            super.dismissAllowingStateLoss()
        }
    }

    override fun dismissAllowingStateLoss() {
        playOpenAnimation {
            super.dismissAllowingStateLoss()
        }
    }

    override fun onCancel(dialog: DialogInterface) {
        cancelCallback?.invoke()
        // Cleared so that a second cancel cannot run the callback again.
        cancelCallback = null
        // modes 2 and 3 close the hosting activity when cancelled
        when(mode) {
            2, 3 -> {
                activity?.finish()
            }
        }
        super.onCancel(dialog)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Falls back to 1 when there are no arguments or no mode key, as with a fragment built
        // without newInstance.
        mode = arguments?.getInt("ARGS_MODE", 1) ?: 1

        if (mode == 3 || mode == 2) {
            // Loaded synchronously so the bitmaps exist before onViewCreated shows the clouds;
            // other modes leave both null.
            cloudLeftBitmap = BitmapManagerProvider.getFromFragment(this).loadAssetSync("loading/cloud_open_l.png")
            cloudRightBitmap = BitmapManagerProvider.getFromFragment(this).loadAssetSync("loading/cloud_open_r.png")

            mLoadingDrawable = ContextCompat.getDrawable(ContextHelper.getContext(this), R.drawable.superman_loading) as AnimationDrawable
        } else {
            mLoadingDrawable = ContextCompat.getDrawable(ContextHelper.getContext(this), R.drawable.general_loading) as AnimationDrawable
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState)
        // Without a window the dialog is returned with none of the full-screen setup.
        val window = dialog.window ?: return dialog
        // The title feature must be requested before the dialog's content is set, which happens
        // after this method returns.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        window.setFlags(
        WindowManager.LayoutParams.FLAG_FULLSCREEN,
        WindowManager.LayoutParams.FLAG_FULLSCREEN)
        window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        window.decorView.setPadding(0, 0, 0, 0)
        window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT)
        return dialog
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        binding = LoadingDialogBinding.inflate(inflater, container, false)
        return mBinding.root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Stops the frame animation that showLoading started, before the views are released.
        if (mLoadingDrawable.isRunning) mLoadingDrawable.stop()
        binding = null
    }

    override fun onStart() {
        super.onStart()
        // Mode 1 keeps the default dim behind the dialog; the other modes set it to zero.
        if (mode == 1) return
        val params = dialog?.window?.attributes
        params?.dimAmount = 0F
        dialog?.window?.attributes = params
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        dialog?.window?.setWindowAnimations(R.style.animate_dialog)

        // mode 1: loading only, mode 2: clouds only, otherwise both
        when (mode) {
            1 -> {
                showLoading(true)
                showClouds(false)
            }
            2 -> {
                showLoading(false)
                showClouds(true)
            }
            else -> {
                showLoading(true)
                showClouds(true)
            }
        }
    }

    /**
     * The callback runs from onCancel, before the hosting activity is finished in modes 2 and 3.
     */
    fun setCancelCallback(callback: (() -> Unit)?) {
        cancelCallback = callback
    }

}
