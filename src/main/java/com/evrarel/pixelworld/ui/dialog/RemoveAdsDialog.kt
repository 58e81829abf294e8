/*
 * Purchase dialog for removing ads, built on BasePurchaseDialog. setupView inflates the item
 * layout into the base content frame, and once the activity exists loadProductInfo shows a
 * spinning loader and asks RemoveAdsManager for the product, initialising the manager first if it
 * is not connected. A loaded product shows its price, with the price part styled, and enables the
 * item. A failure shows a toast and a refresh icon and leaves the item enabled, so a tap retries
 * the load. Tapping while the product is known starts the purchase and dismisses the dialog if buy
 * returns true.
 */
package com.evrarel.pixelworld.ui.dialog

import android.animation.ValueAnimator
import android.os.Bundle
import android.text.SpannableString
import android.text.Spanned
import android.text.style.TextAppearanceSpan
import android.view.LayoutInflater
import android.view.View
import android.view.animation.LinearInterpolator
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentTransaction
import app.binding.DialogBillingRemoveAdBinding
import com.android.billingclient.api.BillingResult
import com.evrarel.pixelworld.R
import com.evrarel.pixelworld.billing.RemoveAdsManager
import com.evrarel.pixelworld.music.SoundPoolPlayerUtil
import com.evrarel.pixelworld.utils.CommonUtil
import com.evrarel.pixelworld.utils.toastOne
import helper.ContextHelper

class RemoveAdsDialog : BasePurchaseDialog() {
    private var removeAdBinding: DialogBillingRemoveAdBinding? = null

    override fun getIconResId(): Int = R.drawable.btn_adremove

    /**
     * One lazily created drawable is shared by the image view and the animator, so level changes
     * reach what is shown. The !! throws if the resource yields null.
     */
    private val loadingDrawable by lazy {
        ContextCompat.getDrawable(ContextHelper.getContext(this), R.drawable.progress_billing_loading)!!
    }
    private var animator: ValueAnimator? = null

    /**
     * Left empty: verification rewards are not applied by this dialog.
     */
    override fun onRewardResult(rewardFrom: Int) {

    }

    /**
     * The styled span covers the last price.length characters, which assumes the formatted text
     * ends with the price. For example, "Buy for $1.99" with "$1.99" gives a span from 8 to 13.
     * The catch also covers a detached fragment, where the empty text gives a negative start.
     */
    private fun showPrice(price: String) {
        try {
            val orderText = activity?.getString(R.string.dialog_buy, price) ?: ""
            val orderSpan = SpannableString(orderText)
            val textSpan =
                TextAppearanceSpan(activity, R.style.style_buy)
            orderSpan.setSpan(
                textSpan, orderText.length - price.length, orderText.length,
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
            )
            removeAdBinding?.billingKeyItem?.msgText?.text = orderSpan
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun onBuyClick(v: View) {
        // Continues only when CommonUtil.isFastClick() returns true.
        if (!CommonUtil.isFastClick()) return

        SoundPoolPlayerUtil.playOld(requireActivity(), R.raw.sound_color)
        val sku = RemoveAdsManager.get().removeAdsSku
        // A null product means loading has not finished or has failed, so the tap starts a fresh
        // load.
        if (sku == null) {
            loadProductInfo()
            return
        }

        if (RemoveAdsManager.get().buy(requireActivity())) {
            dismissAllowingStateLoss()
        }
    }

    private fun loadProductInfo() {
        removeAdBinding?.billingKeyItem?.billingLayout?.isEnabled = false
        removeAdBinding?.billingKeyItem?.buyKeyText?.visibility = View.GONE
        removeAdBinding?.billingKeyItem?.buyKeyOrigText?.visibility = View.GONE
        removeAdBinding?.billingKeyItem?.msgText?.visibility = View.GONE
        removeAdBinding?.billingKeyItem?.loadingIcon?.visibility = View.VISIBLE
        removeAdBinding?.billingKeyItem?.loadingIcon?.setImageDrawable(loadingDrawable)

        // Drawable levels run from 0 to 10000, so each 1200 ms cycle sweeps the full range
        // linearly and repeats until cancel is called.
        animator = ValueAnimator.ofInt(0, 10000).apply {
            interpolator = LinearInterpolator()
            addUpdateListener { animation ->
                loadingDrawable.level = animation.animatedValue as Int
            }
            repeatCount = ValueAnimator.INFINITE
            duration = 1200
            start()
        }
        // Drops any verification stream still held by the base class before the new product
        // request starts.
        disposeSubscription()
        // The billing client is created and connected on first use, before the price is asked.
        if (RemoveAdsManager.get().isConnected) RemoveAdsManager.get().requestSku( { onSkuLoaded() }, { onSkuLoadFailed(it) })
        else RemoveAdsManager.get().init(requireActivity()) { RemoveAdsManager.get().requestSku( { onSkuLoaded() }, { onSkuLoadFailed(it) }) }
    }

    /**
     * Reads the product again from the manager, whose removeAdsSku must be set by the time this
     * runs. INVISIBLE keeps the original-price view's space, unlike the GONE used while loading.
     */
    private fun onSkuLoaded() {
        val sku = RemoveAdsManager.get().removeAdsSku!!
        val price = sku.price
        showPrice(price)
        removeAdBinding?.billingKeyItem?.buyKeyOrigText?.visibility = View.INVISIBLE
        removeAdBinding?.billingKeyItem?.loadingIcon?.visibility = View.GONE
        removeAdBinding?.billingKeyItem?.msgText?.visibility = View.VISIBLE
        removeAdBinding?.billingKeyItem?.billingLayout?.isEnabled = true
    }

    /**
     * The toast and the animator cancel run even without a view, and the loader stays at the level
     * it last reached.
     */
    private fun onSkuLoadFailed(result: BillingResult) {
        toastOne(R.string.tip_product_load_fail)
        animator?.cancel()

        // With the view destroyed, there is no icon or layout left to update.
        if (view == null) return

        removeAdBinding?.billingKeyItem?.loadingIcon?.setImageResource(R.drawable.icon_refresh_white)
        removeAdBinding?.billingKeyItem?.billingLayout?.isEnabled = true
    }

    override fun setupView(rootView: View) {
        super.setupView(rootView)
        // Inflated without attaching and then added by hand, so the base frame owns the item
        // layout.
        removeAdBinding = DialogBillingRemoveAdBinding.inflate(LayoutInflater.from(activity), mFlContent, false)
        mFlContent.addView(removeAdBinding!!.root)
        removeAdBinding?.billingKeyItem?.billingLayout?.setOnClickListener { onBuyClick(it) }
    }

    /**
     * Same transaction-based show as PermissionDialog: no transition and an asynchronous commit.
     */
    fun showDialog(manager: FragmentManager, tag: String) {
        val transaction = manager.beginTransaction()
        transaction.setTransition(FragmentTransaction.TRANSIT_NONE)
        transaction.add(this, tag)
        transaction.commit()
    }

    companion object {
        fun newInstance(): RemoveAdsDialog {
            return RemoveAdsDialog()
        }
    }

    /**
     * The first product load starts here, after setupView has created the item views it updates.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        loadProductInfo()
    }

    /**
     * Cleared after the base class has disposed its subscription, so later callbacks find a null
     * binding and skip view updates.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        removeAdBinding = null
    }
}
