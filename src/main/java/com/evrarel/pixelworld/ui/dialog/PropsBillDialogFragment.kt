/*
 * Shows a purchase dialog for one of four painting props, offering props from a rewarded ad and a
 * paid in-app purchase. The props type is read from the fragment arguments, and the product id,
 * texts, icons, repay key and analytics events are all picked from it by when-branches; an unknown
 * type falls back to empty strings or 0. setupView builds the two offer rows, and
 * onActivityCreated then starts the price load, which replaces a spinning loading image with
 * either the price or a retry icon. A buy click checks login, then purchase history, then starts
 * the billing flow, while an ad reward credits props through GameProps and closes the dialog.
 * propsBinding lives from setupView to onDestroyView, so callbacks that arrive later either use
 * safe calls or check the view first.
 */
package com.evrarel.pixelworld.ui.dialog

import app.ads.rewarded.RewardedAdManager
import android.animation.ValueAnimator
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.LinearInterpolator
import androidx.core.content.ContextCompat
import androidx.core.view.isGone
import androidx.core.view.isVisible
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentTransaction
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import com.evrarel.pixelworld.R
import com.evrarel.pixelworld.billing.HistoryPurchaseRes
import com.evrarel.pixelworld.billing.InAppBillingManager
import com.evrarel.pixelworld.billing.ProductInfo
import com.evrarel.pixelworld.firebase.AuthManager
import com.evrarel.pixelworld.music.SoundPoolPlayerUtil
import com.evrarel.pixelworld.utils.CommonUtil
import com.evrarel.pixelworld.utils.GameProps
import com.evrarel.pixelworld.utils.RI
import com.evrarel.pixelworld.utils.doAnalytics
import com.evrarel.pixelworld.utils.getAnalyticsBundle
import com.evrarel.pixelworld.utils.toastOne
import app.binding.DialogBillingPropsBinding as PropsBillContentBinding
import helper.ContextHelper
import java.util.UUID
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.MainScope

/**
 * 道具购买弹窗
 */
class PropsBillDialogFragment : BasePurchaseDialog(), CoroutineScope {

    /**
     * Coroutines launched on this fragment run in the MainScope held by scope, so they use the
     * main dispatcher.
     */
    override val coroutineContext: CoroutineContext
        get() = scope.coroutineContext

    companion object {

        /**
         * Only the type goes into the arguments Bundle, where propsType reads it lazily. The two
         * callbacks are kept in plain fields.
         */
        fun newInstance(type: String, onReward: () -> Unit, onLogin: () -> Unit): PropsBillDialogFragment {
            val fragment = PropsBillDialogFragment()
            val args = Bundle()
            args.putString("ARGS_PROPS_TYPE", type)
            fragment.arguments = args
            fragment.rewardCallback = onReward
            fragment.loginCallback = onLogin
            return fragment
        }
    }

    /**
     * Backs coroutineContext.
     */
    private val scope = MainScope()
    private var propsBinding: PropsBillContentBinding? = null
    private var rewardCallback: (() -> Unit)? = null
    private var loginCallback: (() -> Unit)? = null
    private var requestId: String? = null
    /**
     * Holds the animator from the most recent loadProductDetail call, so that the failure path and
     * onDestroyView can cancel it.
     */
    private var animator: ValueAnimator? = null
    /**
     * Read once, on first use, from the arguments; a missing value becomes "", which matches no
     * when-branch.
     */
    private val propsType by lazy { readPropsType() }
    /**
     * Set only by onProductLoaded. onBuyClick reloads the product instead of buying while it is
     * still false.
     */
    private var productLoaded = false
    /**
     * Value returned by GameProps for this prop's repay key. It is shown on the free row and
     * passed to onRewardProps.
     */
    private var remainingCount: Int = 0
    /**
     * Amount credited through onRepayProps when an ad reward arrives, derived from remainingCount
     * in setupView.
     */
    private var rewardCount: Int = 0

    /**
     * Built on first access, so the same drawable instance receives every animator level update
     * across retries.
     */
    private val loadingDrawable: Drawable by lazy { createLoadingDrawable() }

    private fun createLoadingDrawable(): Drawable {
        return ContextCompat.getDrawable(ContextHelper.getContext(this), R.drawable.progress_billing_loading)!!
    }

    private fun readPropsType(): String {
        return requireArguments().getString("ARGS_PROPS_TYPE") ?: ""
    }

    /**
     * The id passed to InAppBillingManager for both the detail and history queries; an unknown
     * type yields "".
     */
    private fun getProductId(): String {
        return when(propsType) {

            "PROPS_BUCKET" -> "pixel_bucket"
            "PROPS_BRUSH" -> "pixel_gun"
            "PROPS_WAND" -> "magic_wand"
            "PROPS_MAGIC_BRUSH" -> "magic_brush"

            else -> ""
        }
    }

    private fun getTitleRes() : Int {

        return when(propsType) {

            "PROPS_BUCKET" -> R.string.pixel_bucket
            "PROPS_BRUSH" -> R.string.pixel_gun
            "PROPS_WAND" -> R.string.magic_wand
            "PROPS_MAGIC_BRUSH" -> R.string.magic_brush

            else -> 0
        }
    }

    override fun getIconResId() : Int {

        return when(propsType) {

            "PROPS_BUCKET" -> R.drawable.icon_tool_bucket
            "PROPS_BRUSH" -> R.drawable.icon_tool_gun
            "PROPS_WAND" -> R.drawable.icon_tool_magic
            "PROPS_MAGIC_BRUSH" -> R.drawable.icon_tool_brush

            else -> 0
        }
    }

    private fun getRepayKey() : String {

        return when(propsType) {

            "PROPS_BUCKET" -> "bucket"
            "PROPS_BRUSH" -> "gun"
            "PROPS_WAND" -> "stick"
            "PROPS_MAGIC_BRUSH" -> "brush"

            else -> ""
        }
    }

    /**
     * The second argument is 2 for the brush and 1 for the other props. These are the same
     * constants that computeRemainingReward subtracts from.
     */
    private fun getRemainingCount() : Int {

        return when(propsType) {

            "PROPS_BUCKET" -> GameProps.allRepayRemainOne("bucket", 1, false)
            "PROPS_BRUSH" -> GameProps.allRepayRemainOne("gun", 2, false)
            "PROPS_WAND" -> GameProps.allRepayRemainOne("stick", 1, false)
            "PROPS_MAGIC_BRUSH" -> GameProps.allRepayRemainOne("brush", 1, false)

            else -> 0
        }
    }

    /**
     * Returns the per-type constant minus the given count. For example, the brush with a count of
     * 1 gives 2 - 1 = 1, and a count of 0 gives 2. Nothing here clamps the result, so a count
     * above the constant gives a negative value.
     */
    private fun computeRemainingReward(rewardCount: Int) : Int {

        return when(propsType) {

            "PROPS_BUCKET" -> 1 - rewardCount
            "PROPS_BRUSH" -> 2 - rewardCount
            "PROPS_WAND" -> 1 - rewardCount
            "PROPS_MAGIC_BRUSH" -> 1 - rewardCount

            else -> 0
        }
    }

    /**
     * 是否为魔法刷或魔法棒
     */
    private val isMagicTool: Boolean
        get() {
            return propsType == "PROPS_MAGIC_BRUSH" || propsType == "PROPS_WAND"
        }

    override fun setupView(rootView: View) {
        super.setupView(rootView)

        // Inflated without attaching, then added explicitly to mFlContent below.
        propsBinding = PropsBillContentBinding.inflate(
            LayoutInflater.from(activity),
            mFlContent,
            false
        )

        mFlContent.addView(propsBinding!!.root)

        // Changes the existing layout params object in place to add the top margin.
        val lp = binding.backgroundView.layoutParams as ViewGroup.MarginLayoutParams
        lp.topMargin = ContextHelper.dpToPx(32)
        binding.titleBgImage.setImageResource(R.drawable.img_buytool_ribbon)

        // The free-ad row is hidden for the wand and the magic brush, so only the bucket and the
        // brush can reach requestRewardAd.
        propsBinding!!.freeRootFrame.isGone = isMagicTool

        propsBinding!!.freeItem.propIcon.setImageResource(getIconResId())
        propsBinding!!.freeItem.propIcon.setBackgroundResource(if (isMagicTool) R.drawable.img_buyitem_shine else 0)
        propsBinding!!.freeItem.clickText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_advideo, 0, 0, 0)
        propsBinding!!.freeItem.clickText.setShadowLayer(2f, 0f, 2f, Color.parseColor("#117D25"))

        // Both values are captured once per view creation. An ad reward later in the same view
        // uses these numbers even if GameProps has changed since.
        remainingCount = getRemainingCount()
        rewardCount = computeRemainingReward(remainingCount)
        propsBinding!!.freeItem.numberLabel.text = getString(R.string.consume_props, remainingCount)
        propsBinding!!.freeItem.clickFrame.setOnClickListener { onWatchAdClick(it) }

        propsBinding!!.buyItem.propIcon.setImageResource(getIconResId())
        propsBinding!!.buyItem.propIcon.setBackgroundResource(if (isMagicTool) R.drawable.img_buyitem_shine else 0)
        propsBinding!!.buyItem.clickRoot.setBackgroundResource(R.drawable.btn_normal_orange)
        propsBinding!!.buyItem.clickText.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0)
        propsBinding!!.buyItem.clickText.setShadowLayer(2f, 0f, 2f, Color.parseColor("#C44B35"))
        propsBinding!!.buyItem.clickRoot.setOnClickListener { onBuyClick(it) }

        // Runs on every setupView call, so a page-view event is logged each time the view is
        // built.
        logPageView()
    }

    private fun onWatchAdClick(view: View) {
        // Continues only when isFastClick returns true; any other click is dropped.
        if (!CommonUtil.isFastClick())
            return

        SoundPoolPlayerUtil.playOld(requireActivity(), R.raw.sound_color)
        requestRewardAd()
    }

    /**
     * A rewardFrom of 1 is the only value that credits props. Any other value still runs the
     * callback and closes the dialog.
     */
    override fun onRewardResult(rewardFrom: Int) {
        // When the result arrives after the view is gone, nothing runs at all: no credit, no
        // callback and no dismiss.
        if (view == null)
            return

        if (rewardFrom == 1) {
            // Credits rewardCount under the repay key first, then reports the reward with
            // remainingCount, in that order.
            GameProps.onRepayProps(getRepayKey(), rewardCount)
            GameProps.onRewardProps(rewardFrom, getRepayKey(), remainingCount)
        }

        rewardCallback?.invoke()
        dismissAllowingStateLoss()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    /**
     * Relies on setupView having already set propsBinding; the !! throws otherwise.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        binding.titleText.setText(getTitleRes())
        propsBinding!!.loadingImage.setOnClickListener { onRetryClick(it) }

        loadProductDetail()
    }

    private fun loadProductDetail() {

        // Hides the buy button, shows the box and loading image, and disables the loading image so
        // that it cannot trigger a retry while a load is running.
        propsBinding!!.buyItem.clickFrame.visibility = View.INVISIBLE
        propsBinding?.boxImage?.visibility = View.VISIBLE
        propsBinding?.loadingImage?.visibility = View.VISIBLE
        propsBinding?.loadingImage?.setImageDrawable(loadingDrawable)
        propsBinding?.loadingImage?.isEnabled = false

        // Drawable levels run from 0 to 10000, so one 1200 ms cycle sweeps the full level range
        // and then repeats until cancelled.
        val animator = ValueAnimator.ofInt(0, 10000)
        animator.interpolator = LinearInterpolator()
        animator.addUpdateListener { updateLoadingLevel(it) }
        animator.repeatCount = ValueAnimator.INFINITE
        animator.duration = 1200
        animator.start()

        this.animator = animator

        // Overwrites the inherited subscription field. The product callbacks later update the UI
        // for whichever load finishes.
        subscription = (
            InAppBillingManager
                .get()
                .getProductDetail(
                    getProductId(),
                    ::onProductLoaded,
                    ::onProductLoadFailed
                )
        )
    }

    private fun updateLoadingLevel(animation: ValueAnimator) {
        // The animator is built with ofInt, so the animated value is always an Int and this cast
        // holds.
        loadingDrawable.level = animation.animatedValue as Int
    }

    /**
     * Safe calls because this may run after onDestroyView cleared propsBinding. Assumes the product
     * has one-time offer details, otherwise the !! throws.
     */
    private fun onProductLoaded(product: ProductDetails, productInfo: ProductInfo) {

        propsBinding?.buyItem?.clickText?.text = product.oneTimePurchaseOfferDetails!!.formattedPrice
        propsBinding?.buyItem?.numberLabel?.text = getString(R.string.consume_props, productInfo.originalCount)
        productLoaded = true

        // For example, nowCount 12 and originalCount 10 give 2, which shows the off label. A
        // difference of 0 or less hides the label.
        val discount = productInfo.nowCount - productInfo.originalCount
        propsBinding?.buyItem?.offLabel?.text = getString(R.string.consume_props, discount)
        propsBinding?.buyItem?.offLabel?.isVisible = discount > 0
        propsBinding?.buyItem?.clickRoot?.isEnabled = true
        propsBinding?.buyItem?.clickFrame?.visibility = View.VISIBLE
        propsBinding?.boxImage?.visibility = View.GONE
        propsBinding?.loadingImage?.visibility = View.GONE
    }

    private fun onProductLoadFailed(error: Any) {
        // The code is null when the error is not a BillingException, so the log and the analytics
        // text then contain "null".
        Log.e("PropsBillDialogFragment", "fail: ${(error as? InAppBillingManager.BillingException)?.code}")
        toastOne(R.string.tip_product_load_fail)
        doAnalytics
            .logEvent(
                "价格加载失败",
                getAnalyticsBundle(
                    "商品名_信息" to "${propsType}_${(error as? InAppBillingManager.BillingException)?.code}"
                )
            )
            .logEventFacebook(
                "goods_price_fail",
                getAnalyticsBundle(
                    "number_msg" to "${propsType}_${(error as? InAppBillingManager.BillingException)?.code}"
                )
            )

        // Stops the spinner. The box stays visible, and the loading image becomes an enabled
        // refresh icon that calls onRetryClick.
        animator?.cancel()
        propsBinding?.loadingImage?.setImageResource(R.drawable.icon_refresh)
        propsBinding?.loadingImage?.isEnabled = true
    }

    private fun onRetryClick(view: View) {
        SoundPoolPlayerUtil.playOld(requireActivity(), R.raw.sound_color)
        loadProductDetail()
    }

    private fun onBuyClick(view: View) {
        // The same fast-click gate as the ad button: the click is dropped unless isFastClick
        // returns true.
        if (!CommonUtil.isFastClick())
            return
        SoundPoolPlayerUtil.playOld(requireActivity(), R.raw.sound_color)

        val user = AuthManager.instance.currentUser
        // Anonymous users are sent to loginCallback and no purchase starts. A null user is not
        // anonymous here, so that case falls through to the buy flow.
        if (user?.isAnonymous == true) {
            loginCallback?.invoke()
            return
        }

        // The buy event is logged before the productLoaded check, so a click that only reloads the
        // price still counts as a buy click.
        when (propsType) {

            "PROPS_BUCKET" -> {
                doAnalytics
                    .logEvent("像素罐窗_购买", null)
                    .logEventFacebook("bucket_buy", null)
            }

            "PROPS_BRUSH" -> {
                doAnalytics
                    .logEvent("像素枪窗_购买", null)
                    .logEventFacebook("gun_buy", null)
            }

            "PROPS_WAND" -> {
                doAnalytics
                    .logEvent("魔法棒窗_购买", null)
                    .logEventFacebook("wand_buy", null)
            }

            "PROPS_MAGIC_BRUSH" -> {
                doAnalytics
                    .logEvent("魔法刷窗_购买", null)
                    .logEventFacebook("brush_buy", null)
            }
        }

        // With the price loaded, the purchase history is checked first, so that an existing
        // purchase of this product can be handled instead of starting a new one.
        if (productLoaded) {
            requestId = UUID.randomUUID().toString()
            subscription = (
                InAppBillingManager
                    .get()
                    .getPurchaseHistory(getProductId())
                    .subscribe { onPurchaseHistory(it) }
            )
        } else {
            // Without product details there is no price to buy at, so the click restarts the price
            // load and its spinner.
            loadProductDetail()
        }
    }

    private fun onPurchaseHistory(res: HistoryPurchaseRes) {
        val v = res.value
        // A null value means no existing purchase was found, so a new billing flow is launched.
        if (v == null) {
            InAppBillingManager
                .get()
                .getBuyObservable(getProductId(), requireActivity())
                ?.let {
                    // Shown only when getBuyObservable returns an observable. A null return does
                    // nothing and gives the user no feedback.
                    showLoadingDialog {  }
                    // The loading dialog is closed by onNetworkError on failure, or by the
                    // completion lambda; onPurchaseSuccess does not close it itself.
                    subscription = (
                        it.subscribe(
                            ::onPurchaseSuccess,
                            ::onNetworkError,
                            { dismissLoadingDialog() }
                        )
                    )
                }
        } else {
            // An existing purchase skips the billing flow and goes straight to the inherited
            // handlePurchase.
            handlePurchase(v)
        }
    }

    private fun onPurchaseSuccess(purchase: Purchase) {
        handlePurchase(purchase)
    }

    /**
     * Any error from the billing flow is reported as a network error, whatever its cause.
     */
    private fun onNetworkError(e: Throwable) {
        toastOne(R.string.network_error)
        dismissLoadingDialog()
    }

    /**
     * These setters replace the callbacks given to newInstance.
     */
    fun setRewardCallback(callback: () -> Unit) {
        this.rewardCallback = callback
    }

    fun setLoginCallback(callback: () -> Unit) {
        this.loginCallback = callback
    }

    /**
     * Cancelling stops level updates to the drawable; clearing propsBinding turns later billing
     * callbacks' view updates into no-ops.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        animator?.cancel()
        propsBinding = null
    }

    /**
     * Adds the fragment directly with commit rather than calling show. A plain commit throws
     * IllegalStateException if the manager has already saved its state.
     */
    fun showDialog(manager: FragmentManager, tag: String) {
        val ft = manager.beginTransaction()
        ft.setTransition(FragmentTransaction.TRANSIT_NONE)
        ft.add(this, tag)
        ft.commit()
    }

    /**
     * Each known type logs one page-view event to both analytics targets; an unknown type logs
     * nothing.
     */
    fun logPageView() {
        when (propsType) {
            "PROPS_BUCKET" -> {
                doAnalytics
                    .logEvent("像素罐弹窗_PV", null)
                    .logEventFacebook("bucket_pv", null)
            }

            "PROPS_BRUSH" -> {
                doAnalytics
                    .logEvent("像素枪窗_PV", null)
                    .logEventFacebook("gun_pv", null)
            }

            "PROPS_WAND" -> {
                doAnalytics
                    .logEvent("魔法棒弹窗_PV", null)
                    .logEventFacebook("wand_pv", null)
            }

            "PROPS_MAGIC_BRUSH" -> {
                doAnalytics
                    .logEvent("魔法刷弹窗_PV", null)
                    .logEventFacebook("brush_pv", null)
            }
        }
    }

    /**
     * Video analytics exist only for the brush and the bucket, which are the two types whose free
     * row is visible.
     */
    private fun requestRewardAd() {
        when (propsType) {
            "PROPS_BRUSH" -> {
                doAnalytics
                    .logEvent("像素枪窗_视频", null)
                    .logEventFacebook("gun_video", null)
            }

            "PROPS_BUCKET" -> {
                doAnalytics
                    .logEvent("像素罐窗_视频", null)
                    .logEventFacebook("bucket_video", null)
            }
        }

        // In ad-test mode the reward is granted at once as a rewardFrom of 1, with no ad shown.
        if (RI.AD_TEST) {
            onRewardResult(1)
            return
        }

        // Re-entered from onAdLoadResult after a successful load, so the video analytics event is
        // logged again on that second pass.
        if (RewardedAdManager.getInstance().isReady) {
            RewardedAdManager.getInstance().show(requireActivity(), ::onRewardAdResult, null)
        } else {
            showLoadingDialog()
            // The load result goes to onAdLoadResult, not straight to showing the ad.
            RewardedAdManager.getInstance().load(requireActivity(), ::onAdLoadResult)
        }
    }

    /**
     * A false result, such as an ad closed without a reward, does nothing and leaves the dialog
     * open.
     */
    private fun onRewardAdResult(ok: Boolean) {
        if (ok) {
            onRewardResult(1)
        }
    }

    /**
     * The parameter is true on failure, which is the reverse of the ok flag in onRewardAdResult.
     */
    private fun onAdLoadResult(failed: Boolean) {
        // A load that finishes after the view is destroyed is ignored, and the loading dialog
        // shown earlier is not dismissed.
        if (view == null)
            return

        dismissLoadingDialog()
        if (failed) {
            toastOne(R.string.load_failed)
        } else {
            requestRewardAd()
        }
    }

    /**
     * Result "0" marks a failed purchase, "1" a completed one in onVerifySuccess.
     */
    override fun onVerifyFail() {
        super.onVerifyFail()

        when(propsType) {
            "PROPS_BUCKET" -> {
                doAnalytics
                    .logEvent("像素罐窗_购买结果", getAnalyticsBundle("结果" to "0"))
                    .logEventFacebook("bucket_buy_result", getAnalyticsBundle("result" to "0"))
            }

            "PROPS_BRUSH" -> {
                doAnalytics
                    .logEvent("像素枪窗_购买结果", getAnalyticsBundle("结果" to "0"))
                    .logEventFacebook("gun_buy_result", getAnalyticsBundle("result" to "0"))
            }

            "PROPS_WAND" -> {
                doAnalytics
                    .logEvent("魔法棒窗_购买结果", getAnalyticsBundle("结果" to "0"))
                    .logEventFacebook("wand_buy_result", getAnalyticsBundle("result" to "0"))
            }

            "PROPS_MAGIC_BRUSH" -> {
                doAnalytics
                    .logEvent("魔法刷窗_购买结果", getAnalyticsBundle("结果" to "0"))
                    .logEventFacebook("brush_buy_result", getAnalyticsBundle("result" to "0"))
            }
        }
    }

    /**
     * The base class handling runs first, then the success event is logged for the known type.
     */
    override fun onVerifySuccess() {
        super.onVerifySuccess()

        when(propsType) {
            "PROPS_BUCKET" -> {
                doAnalytics
                    .logEvent("像素罐窗_购买结果", getAnalyticsBundle("结果" to "1"))
                    .logEventFacebook("bucket_buy_result", getAnalyticsBundle("result" to "1"))
            }

            "PROPS_BRUSH" -> {
                doAnalytics
                    .logEvent("像素枪窗_购买结果", getAnalyticsBundle("结果" to "1"))
                    .logEventFacebook("gun_buy_result", getAnalyticsBundle("result" to "1"))
            }

            "PROPS_WAND" -> {
                doAnalytics
                    .logEvent("魔法棒窗_购买结果", getAnalyticsBundle("结果" to "1"))
                    .logEventFacebook("wand_buy_result", getAnalyticsBundle("result" to "1"))
            }

            "PROPS_MAGIC_BRUSH" -> {
                doAnalytics
                    .logEvent("魔法刷窗_购买结果", getAnalyticsBundle("结果" to "1"))
                    .logEventFacebook("brush_buy_result", getAnalyticsBundle("result" to "1"))
            }
        }
    }

    /**
     * Closing the dialog logs a per-type close event after the base class cancel handling.
     */
    override fun onCancelled() {
        super.onCancelled()

        when(propsType) {

            "PROPS_BUCKET" -> {
                doAnalytics
                    .logEvent("像素罐窗_关闭", null)
                    .logEventFacebook("bucket_close", null)
            }

            "PROPS_BRUSH" -> {
                doAnalytics
                    .logEvent("像素枪窗_关闭", null)
                    .logEventFacebook("gun_close", null)
            }

            "PROPS_WAND" -> {
                doAnalytics
                    .logEvent("魔法棒窗_关闭", null)
                    .logEventFacebook("wand_close", null)
            }

            "PROPS_MAGIC_BRUSH" -> {
                doAnalytics
                    .logEvent("魔法刷窗_关闭", null)
                    .logEventFacebook("brush_close", null)
            }
        }
    }
}
