/*
 * Sells a key item through in-app billing as a dialog built on BillingDialogFragment. It inflates
 * its own content into the base layout and loads the product price once the activity is created. A
 * rotating loading drawable shows until the billing manager answers. The buy button sends
 * anonymous users to the login callback, retries the price load while no product has loaded, and
 * otherwise creates a new request id. Verification and cancel results are logged to analytics, the
 * price subscription is disposed on dismiss, and the animator and binding are released when the
 * view is destroyed.
 */
package com.evrarel.pixelworld.ui.dialog

import android.animation.ValueAnimator
import android.content.DialogInterface
import android.graphics.Paint
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.text.SpannableString
import android.text.Spanned
import android.text.style.TextAppearanceSpan
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.animation.LinearInterpolator
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentTransaction
import com.evrarel.pixelworld.R
import com.evrarel.pixelworld.billing.InAppBillingManager
import com.evrarel.pixelworld.firebase.AuthManager
import com.evrarel.pixelworld.music.SoundPoolPlayerUtil
import com.evrarel.pixelworld.utils.CommonUtil
import com.evrarel.pixelworld.utils.doAnalytics
import com.evrarel.pixelworld.utils.getAnalyticsBundle
import com.evrarel.pixelworld.utils.toastOne
import databinding.KeyBillingBinding
import helper.getAppContext
import java.util.UUID

class KeyBillingDialogFragment: BillingDialogFragment() {
    /**
     * Read lazily from the arguments. A missing value becomes an empty string, so getIconRes
     * returns 0 and productKey is empty.
     */
    private val type by lazy { requireArguments().getString("ARGS_KEY_TYPE") ?: "" }
    /**
     * The animator in startLoadingProduct drives this drawable's level; the non-null assertion
     * throws if the resource cannot be loaded.
     */
    private val rotateDrawable: Drawable by lazy { ContextCompat.getDrawable(getAppContext(), R.drawable.progress_billing_loading)!! }
    /**
     * Kept nullable and cleared in onDestroyView, so billing callbacks that arrive later hit safe
     * calls and change nothing.
     */
    private var binding2: KeyBillingBinding? = null
    private var animator: ValueAnimator? = null

    /**
     * Replaced with a new random UUID on each buy click that gets past the login and
     * product-loaded checks.
     */
    private var requestId: String? = null
    private var onRewardListener: ((type: String) -> Unit)? = null
    private var onLoginListener: ((type: String) -> Unit)? = null

    /**
     * Stays false until the first successful product-detail callback; until then a buy click
     * restarts the load instead.
     */
    private var productLoaded: Boolean = false

    companion object {
        /**
         * Only type goes into the arguments bundle; the two callbacks are stored in fields of this
         * instance.
         */
        fun newInstance(type: String, onReward: (type: String) -> Unit, onLogin: (type: String) -> Unit): KeyBillingDialogFragment {
            val fragment = KeyBillingDialogFragment()
            val args = Bundle()
            args.putString("ARGS_KEY_TYPE", type)
            fragment.arguments = args
            fragment.setOnRewardListener(onReward)
            fragment.setOnLoginListener(onLogin)
            return fragment
        }
    }

    fun setOnLoginListener(listener: ((type: String) -> Unit)?) {
        this.onLoginListener = listener
    }

    fun setOnRewardListener(listener: ((type: String) -> Unit)?) {
        this.onRewardListener = listener
    }

    override fun getIconRes(): Int {
        // Only "PROPS_KEY" has an icon; any other type returns 0.
        return if (type == "PROPS_KEY") R.drawable.icon_map_key_big else 0
    }

    override fun initViews(rootView: View) {
        super.initViews(rootView)
        // Inflated with attachToRoot false and then added to contentLayout explicitly on the next
        // line.
        val binding = KeyBillingBinding.inflate(LayoutInflater.from(getActivity()), contentLayout, false)
        binding2 = binding
        contentLayout.addView(binding.root)
        binding.content.btnBuy.setOnClickListener {
            // The click continues only when CommonUtil.isFastClick() returns true.
            if (!CommonUtil.isFastClick()) {
                return@setOnClickListener
            }
            SoundPoolPlayerUtil.playOld(requireActivity(), R.raw.sound_color)
            doAnalytics.logEvent("购买钥匙窗_点击", getAnalyticsBundle("选择" to "1")).logEventFacebook("buykey_click", getAnalyticsBundle("select" to "1"))

            // A null user is not anonymous, so only an anonymous user gets the login callback.
            val user = AuthManager.get().currentUser
            if (user?.isAnonymous == true) {
                onLoginListener?.invoke(type)
                return@setOnClickListener
            }

            if (!productLoaded) {
                startLoadingProduct()
                return@setOnClickListener
            }

            requestId = UUID.randomUUID().toString()
        }
    }

    private fun showPrice(value: String) {
        try {
            val fullText = activity?.getString(R.string.dialog_buy, value) ?: ""
            val signText = SpannableString(fullText)

            val priceSpan = TextAppearanceSpan(activity, R.style.style_buy)
            // The span covers the last value.length characters. For example, fullText "Buy 0.99"
            // with value "0.99" styles indices 4 to 8. With no activity, fullText is empty, the
            // start goes negative, setSpan throws, and the catch only prints the trace.
            signText.setSpan(priceSpan, fullText.length - value.length, fullText.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)

            binding2?.content?.tvPrice?.text = signText
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Maps type to the billing product id; any other type gives an empty id.
     */
    private val productKey: String
        get() = when (type) {
            "PROPS_KEY" -> "unlock_key"
            else -> ""
        }

    private fun startLoadingProduct() {
        val contentBinding = binding2?.content
        // Disables buying and hides every price view while the load runs.
        contentBinding?.btnBuy?.isEnabled = false
        contentBinding?.tvDiscount?.visibility = View.GONE
        contentBinding?.tvOriginalPrice?.visibility = View.GONE
        contentBinding?.tvPrice?.visibility = View.GONE
        contentBinding?.ivLoading?.visibility = View.VISIBLE
        contentBinding?.ivLoading?.setImageDrawable(rotateDrawable)
        // Levels 0 to 10000 cover the full Drawable level range, so the icon makes one sweep every
        // 1200 ms, repeating until cancel().
        animator = ValueAnimator.ofInt(0, 10000).apply {
            interpolator = LinearInterpolator()
            addUpdateListener {
                val value = it.animatedValue as Int
                rotateDrawable.level = value
            }
            repeatCount = ValueAnimator.INFINITE
            duration = 1200
            start()
        }

        // disposeSubscription runs before the new request is stored in disposable, so a retry
        // replaces the earlier load.
        disposeSubscription()
        disposable = InAppBillingManager.get().getProductDetail(productKey, onSuccess = { product, productInfo ->
            productLoaded = true
            val price = product.oneTimePurchaseOfferDetails?.formattedPrice ?: "0.00"
            showPrice(price)
            binding2?.content?.tvPrice?.visibility = View.VISIBLE
            binding2?.content?.ivLoading?.visibility = View.GONE
            if (productInfo.off == 1f) {
                // An off of 1 means no discount; INVISIBLE hides the old price but keeps its
                // layout space.
                binding2?.content?.tvOriginalPrice?.visibility = View.INVISIBLE
            } else {
                binding2?.content?.tvOriginalPrice?.visibility = View.VISIBLE
                val originalPriceMicros = product.oneTimePurchaseOfferDetails?.priceAmountMicros ?: 0
                // Undoes the discount. For example, 990000 micros with off 0.5 gives 990000 / 0.5
                // / 1000000 = 1.98, shown as the currency code followed by "1.98", such as
                // "USD1.98".
                val originalPrice = (originalPriceMicros / productInfo.off / 1000000f).toDouble()
                binding2?.content?.tvOriginalPrice?.text = String.format("%s%.2f", product.oneTimePurchaseOfferDetails!!.priceCurrencyCode, originalPrice)
                // strike through the price before the discount
                binding2?.content?.tvOriginalPrice?.paint?.flags = Paint.STRIKE_THRU_TEXT_FLAG or Paint.ANTI_ALIAS_FLAG
            }

            binding2?.content?.btnBuy?.isEnabled = true
        }, onFailed = {
            val billingError = (it as? InAppBillingManager.BillingException)
            Log.e("KeyBillDialogFragment", "fail: ${billingError?.code}")
            toastOne(R.string.tip_product_load_fail)
            doAnalytics.logEvent("价格加载失败", getAnalyticsBundle("商品名_信息" to "${type}_${billingError?.code}"))
                    .logEventFacebook("goods_price_fail", getAnalyticsBundle("number_msg" to "${type}_${billingError?.code}"))
            if (view != null) {
                // Runs only while the view exists. The refresh icon appears and the button is
                // re-enabled; productLoaded is still false, so the next click retries the load.
                animator?.cancel()
                binding2?.content?.ivLoading?.setImageResource(R.drawable.icon_refresh_white)
                binding2?.content?.btnBuy?.isEnabled = true
            }
        })
    }

    override fun grantReward(rewardFrom: Int) {

    }


    /**
     * Logs result "1" after the base class has handled success.
     */
    override fun onVerifySuccess() {
        super.onVerifySuccess()
        doAnalytics.logEvent("购买钥匙窗_购买结果", getAnalyticsBundle("结果" to "1")).logEventFacebook("buykey_result", getAnalyticsBundle("result" to "1"))
    }

    /**
     * Logs result "0" after the base class has handled failure.
     */
    override fun onVerifyFailed() {
        super.onVerifyFailed()
        doAnalytics.logEvent("购买钥匙窗_购买结果", getAnalyticsBundle("结果" to "0")).logEventFacebook("buykey_result", getAnalyticsBundle("result" to "0"))
    }

    /**
     * Uses the same click event as the buy button, with select "2" instead of "1".
     */
    override fun onCancel() {
        super.onCancel()
        doAnalytics.logEvent("购买钥匙窗_点击", getAnalyticsBundle("选择" to "2")).logEventFacebook("buykey_click", getAnalyticsBundle("select" to "2"))
    }



    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // The first price load starts here; later loads come only from buy clicks.
        startLoadingProduct()
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        // Disposes the pending price request only if it has not already been disposed.
        disposable?.takeIf { !it.isDisposed }?.dispose()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Stops the loading rotation before the binding is dropped.
        animator?.cancel()
        binding2 = null
    }

    /**
     * Adds the dialog with no transition; commit() schedules the transaction instead of running it
     * at once.
     */
    fun showDialog(manager: FragmentManager, tag: String) {
        val transaction = manager.beginTransaction()
        transaction.setTransition(FragmentTransaction.TRANSIT_NONE)
        transaction.add(this, tag)
        transaction.commit()
    }
}
