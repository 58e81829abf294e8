/*
 * Shows a purchase dialog for one key product: it loads the product's price, lets the user buy it,
 * and reports the result through callbacks and analytics. When the activity is created,
 * loadProductDetails disables the buy row and spins a loading drawable until bindProductDetails
 * fills in the price or the failure branch shows a refresh icon. A tap then goes through
 * onBuyClick. Anonymous users are sent to onLogin, a missing price triggers a reload, and
 * otherwise purchase history is checked before a new purchase starts. Every billing call stores
 * its handle in the shared subscription field, and onDismiss disposes whichever one is current.
 */
package com.evrarel.pixelworld.ui.dialog

import android.animation.ValueAnimator
import android.content.DialogInterface
import android.graphics.Paint
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableString
import android.text.style.TextAppearanceSpan
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.animation.LinearInterpolator

import androidx.core.content.ContextCompat
import androidx.core.view.isGone
import androidx.core.view.isInvisible
import androidx.core.view.isVisible
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentTransaction

import app.binding.DialogBillingKeyBinding

import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import com.evrarel.pixelworld.R
import com.evrarel.pixelworld.billing.InAppBillingManager
import com.evrarel.pixelworld.billing.ProductInfo
import com.evrarel.pixelworld.firebase.AuthManager
import com.evrarel.pixelworld.music.SoundPoolPlayerUtil
import com.evrarel.pixelworld.utils.CommonUtil
import com.evrarel.pixelworld.utils.doAnalytics
import com.evrarel.pixelworld.utils.getAnalyticsBundle
import com.evrarel.pixelworld.utils.toastOne

import helper.ContextHelper

import java.util.UUID

class BuyKeyDialogFragment: BasePurchaseDialog() {

    /**
     * Read lazily from the arguments and empty when absent, which makes getPurchaseKey return ""
     * and getIconResId return 0.
     */
    private val type by lazy { readTypeArg() }
    /**
     * One drawable is reused across retries so the animator's level updates reach the image the
     * icon is showing.
     */
    private val loadingDrawable by lazy { createLoadingDrawable() }

    private var requestId: String? = null
    private var onReward: ((Any?) -> Unit)? = null
    private var onLogin: ((Any?) -> Unit)? = null

    private var keyBinding: DialogBillingKeyBinding? = null
    private var animator: ValueAnimator? = null
    /**
     * Stays false until bindProductDetails runs, so a tap before that, or after a failed load,
     * reloads the price instead of buying.
     */
    private var productReady = false

    private fun createLoadingDrawable(): Drawable {
        return ContextCompat.getDrawable(ContextHelper.getContext(this), R.drawable.progress_billing_loading)!!
    }

    private fun readTypeArg(): String {
        return requireArguments().getString("ARGS_KEY_TYPE") ?: ""
    }

    /**
     * Only "PROPS_KEY" maps to a product id; any other type passes an empty key to every billing
     * call.
     */
    private fun getPurchaseKey(): String {
        if (type == "PROPS_KEY") {
            return "unlock_key"
        }

        return ""
    }

    private fun showPrice(price: String) {
        try {
            val priceMsg = this.activity?.getString(R.string.dialog_buy, price) ?: ""
            val priceSpan = SpannableString(priceMsg)
            val priceSpanStyle = TextAppearanceSpan(this.activity, R.style.style_buy)
            // The style covers the last price.length characters, which lines up with the price
            // only when the formatted dialog_buy text ends with it, e.g. "Buy 0.99" and "0.99"
            // give index 4.
            val priceIndex = priceMsg.length - price.length
            priceSpan.setSpan(priceSpanStyle, priceIndex, priceMsg.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            keyBinding?.billingKeyItem?.msgText?.text = priceSpan
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun onBuyClick(v: View) {
        // Goes on only when isFastClick returns true; otherwise the tap is dropped with no sound
        // or analytics.
        if(!CommonUtil.isFastClick()) {
            return
        }

        SoundPoolPlayerUtil.playOld(requireActivity(), R.raw.sound_color)
        doAnalytics.logEvent("购买钥匙窗_点击", getAnalyticsBundle("选择" to "1"))
            .logEventFacebook("buykey_click", getAnalyticsBundle("select" to "1"))

        val user = AuthManager.instance.currentUser
        if(user?.isAnonymous == true) {
            onLogin?.invoke(type)
        } else if (!productReady) {
            loadProductDetails()
        } else {
            // Purchase history is checked first, so an existing purchase for this key is handled
            // instead of being bought again.
            requestId = UUID.randomUUID().toString()
            subscription = InAppBillingManager.get()
                .getPurchaseHistory(getPurchaseKey())
                .subscribe { res ->
                    if (res.value == null) {
                        // getBuyObservable can return null, and then no loading dialog appears and
                        // nothing is bought.
                        InAppBillingManager.get().getBuyObservable(getPurchaseKey(), requireActivity())?.also {
                            showLoadingDialog { }
                            // This replaces the history subscription in the shared field, so
                            // onDismiss disposes the running purchase. The error and completion
                            // paths both close the loading dialog.
                            subscription = it.subscribe({ onPurchaseComplete(it) }, { onPurchaseError(it) }, { onBuyComplete() })
                        }

                    } else {
                        handlePurchase(res.value)
                    }
                }
        }
    }

    private fun onPurchaseComplete(purchase: Purchase) {
        handlePurchase(purchase)
    }

    private fun onPurchaseError(error: Throwable) {
        toastOne(R.string.network_error)
        dismissLoadingDialog()
    }

    private fun onBuyComplete() {
        dismissLoadingDialog()
    }

    private fun loadProductDetails() {
        val layout = keyBinding?.billingKeyItem

        layout?.billingLayout?.isEnabled = false
        layout?.buyKeyText?.isGone = true
        layout?.buyKeyOrigText?.isGone = true
        layout?.msgText?.isGone = true
        layout?.loadingIcon?.isVisible = true
        layout?.loadingIcon?.setImageDrawable(loadingDrawable)

        // The level runs linearly over the full 0 to 10000 drawable range every 1200 ms and
        // repeats until it is cancelled in the failure branch or in onDestroyView.
        animator = ValueAnimator.ofInt(0, 10000).apply {
            interpolator = LinearInterpolator()
            addUpdateListener { loadingDrawable.level = it.animatedValue as Int }
            repeatCount = ValueAnimator.INFINITE
            duration = 1200
        }.also { it.start() }

        // Drops any earlier request before its handle is overwritten.
        disposeSubscription()
        subscription = InAppBillingManager.get().getProductDetail(
            getPurchaseKey(),
            { productDetail, info -> bindProductDetails(productDetail, info) },
            {
                Log.e("KeyBillDialogFragment", "fail: ${(it as? InAppBillingManager.BillingException)?.code}")
                toastOne(R.string.tip_product_load_fail)
                doAnalytics.logEvent("价格加载失败", getAnalyticsBundle("商品名_信息" to "${type}_${(it as? InAppBillingManager.BillingException)?.code}"))
                    .logEventFacebook("goods_price_fail", getAnalyticsBundle("number_msg" to "${type}_${(it as? InAppBillingManager.BillingException)?.code}"))
                // Skips the view updates once the view is destroyed.
                view ?: return@getProductDetail
                animator?.cancel()
                // With productReady still false, the next tap on the re-enabled row calls
                // loadProductDetails again.
                keyBinding?.billingKeyItem?.loadingIcon?.setImageResource(R.drawable.icon_refresh_white)
                keyBinding?.billingKeyItem?.billingLayout?.isEnabled = true
            }
        )
    }

    private fun bindProductDetails(productDetail: ProductDetails, productInfo: ProductInfo) {
        productReady = true

        // Falls back to "0.00" when the product has no one-time offer.
        val price = productDetail.oneTimePurchaseOfferDetails?.formattedPrice ?: "0.00"
        showPrice(price)

        val layout = keyBinding?.billingKeyItem
        layout?.msgText?.isVisible = true
        layout?.loadingIcon?.isVisible = false

        // An off value of 1 means no discount, and isInvisible hides the original price while
        // keeping its space.
        if (productInfo.off == 1F) {
            layout?.buyKeyOrigText?.isInvisible = true
        } else {
            layout?.buyKeyOrigText?.isVisible = true
            // Price before the discount, shown struck through
            val price = ((productDetail.oneTimePurchaseOfferDetails?.priceAmountMicros ?: 0L) / productInfo.off) / 1000000
            layout?.buyKeyOrigText?.text = "%s%.2f".format(productDetail.oneTimePurchaseOfferDetails!!.priceCurrencyCode, price)
            // Assigning the flags replaces any others the paint had.
            layout?.buyKeyOrigText?.paint?.flags = Paint.STRIKE_THRU_TEXT_FLAG or Paint.ANTI_ALIAS_FLAG
        }
        layout?.billingLayout?.isEnabled = true
    }

    fun setOnLogin(onLogin: (Any?) -> Unit) {
        this.onLogin = onLogin
    }

    fun setOnReward(onReward: (Any?) -> Unit) {
        this.onReward = onReward
    }

    /**
     * Uses a plain commit, which throws IllegalStateException if called after the manager has
     * saved its state.
     */
    override fun show(manager: FragmentManager, tag: String?) {
        manager.beginTransaction().apply {
            setTransition(FragmentTransaction.TRANSIT_NONE)
            add(this@BuyKeyDialogFragment, tag)
        }.commit()
    }

    override fun getIconResId(): Int {
        if (type == "PROPS_KEY") {
            return R.drawable.icon_map_key_big
        }
        return 0
    }

    override fun setupView(v: View) {
        super.setupView(v)
        // Inflated without attaching, then added by hand into the base dialog's mFlContent.
        keyBinding = DialogBillingKeyBinding.inflate(LayoutInflater.from(activity), mFlContent, false).apply {
            mFlContent.addView(root)
            billingKeyItem.billingLayout.setOnClickListener { onBuyClick(it) }
        }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Starts the first price load. Its view updates use safe calls and do nothing while
        // keyBinding is null.
        loadProductDetails()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Stops the infinite animator so it no longer drives the drawable. Clearing keyBinding turns
        // later billing callbacks into no-ops.
        animator?.cancel()
        keyBinding = null
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        // Disposes whichever billing subscription was stored last, whether that is the price load,
        // the history check or the purchase.
        subscription?.takeUnless { it.isDisposed }?.dispose()
    }

    /**
     * Reports the reward with the key type, then closes even if state has already been saved.
     */
    override fun onRewardResult(rewardFrom: Int) {
        onReward?.invoke(type)
        dismissAllowingStateLoss()
    }

    /**
     * Logs a result of "1" here and "0" in onVerifyFail, after the base class handles
     * verification.
     */
    override fun onVerifySuccess() {
        super.onVerifySuccess()
        doAnalytics.logEvent("购买钥匙窗_购买结果", getAnalyticsBundle("结果" to "1"))
            .logEventFacebook("buykey_result", getAnalyticsBundle("result" to "1"))
    }

    override fun onVerifyFail() {
        super.onVerifyFail()
        doAnalytics.logEvent("购买钥匙窗_购买结果", getAnalyticsBundle("结果" to "0"))
            .logEventFacebook("buykey_result", getAnalyticsBundle("result" to "0"))
    }

    override fun onCancelled() {
        super.onCancelled()
        // Cancelling logs select "2" on the same click event that a buy tap logs with "1".
        doAnalytics.logEvent("购买钥匙窗_点击", getAnalyticsBundle("选择" to "2"))
            .logEventFacebook("buykey_click", getAnalyticsBundle("select" to "2"))
    }

    companion object {
        /**
         * Only the type goes into the arguments bundle; both callbacks are kept only in fields set
         * on this instance.
         */
        fun newInstance(type: String, onReward: (Any?) -> Unit, onLogin: (Any?) -> Unit): BuyKeyDialogFragment {
            val dialog = BuyKeyDialogFragment()
            val args = Bundle().apply { putString("ARGS_KEY_TYPE", type) }
            dialog.arguments = args
            dialog.setOnReward(onReward)
            dialog.setOnLogin(onLogin)
            return dialog
        }
    }
}
