/*
 * Shows a full-screen dialog holding the banner stored in CommonKit.dialogBanner, loaded by Glide
 * with rounded corners. onCreateView inflates the binding, and onActivityCreated then fills the
 * views and wires the clicks, so that order is required. Tapping the image opens the market page
 * for the banner's pkgName; both the image and the close button dismiss the dialog.
 * CommonKit.dialogBanner must be set before the dialog is shown and when the image is tapped, or
 * the !! calls throw.
 */
package com.evrarel.pixelworld.ui.dialog

import app.binding.DialogBannerBinding

import android.app.Dialog
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager

import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentTransaction

import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.request.RequestOptions
import com.evrarel.pixelworld.R
import com.evrarel.pixelworld.bean.Banner
import com.evrarel.pixelworld.utils.CommonKit
import com.evrarel.pixelworld.utils.openMarket

import helper.ContextHelper

class BannerDialogFragment: DialogFragment() {

    private var binding: DialogBannerBinding? = null
    /**
     * Valid only after onCreateView has assigned binding; any earlier access throws.
     */
    private val mBinding get() = binding!!

    private fun openBannerMarket(v: View) {
        // This reads the banner again at tap time, so it uses whatever CommonKit.dialogBanner
        // holds at that moment, not at display time.
        val banner = CommonKit.dialogBanner!!
        openMarket(banner.pkgName)
        // Allowing state loss lets the dismissal go ahead even after the host's state has been
        // saved.
        dismissAllowingStateLoss()
    }

    private fun dismissBanner(v: View) {
        dismissAllowingStateLoss()
    }

    /**
     * Adds the fragment through its own transaction with no transition; commit only schedules it,
     * so the dialog appears asynchronously.
     */
    fun showDialog(manager: FragmentManager, tag: String) {
        val ft = manager.beginTransaction()
        ft.setTransition(FragmentTransaction.TRANSIT_NONE)
        ft.add(this, tag)
        ft.commit()
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        val banner: Banner = CommonKit.dialogBanner!!
        // The corner radius comes from a dimension resource, and getDimensionPixelOffset truncates
        // it to whole pixels.
        val offsetPixel = ContextHelper.getContext(this).resources.getDimensionPixelOffset(R.dimen.banner_round_conner)
        val options = RequestOptions
            .bitmapTransform(RoundedCorners(offsetPixel))
        Glide.with(mBinding.bannerImage)
            .load(banner.url)
            .apply(options)
            .into(mBinding.bannerImage)
        mBinding.bannerImage.setOnClickListener { openBannerMarket(it) }
        mBinding.closeButton.setOnClickListener { dismissBanner(it) }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState)
        // A transparent background, zero decor padding and MATCH_PARENT size make the layout fill
        // the screen edge to edge; if there is no window, all of this is skipped.
        dialog.window?.run {
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
            setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            decorView.setPadding(0, 0, 0, 0)
            setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT)
        }
        return dialog
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        binding = DialogBannerBinding.inflate(inflater, container, false)
        return mBinding.root
    }

}
