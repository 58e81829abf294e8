/*
 * Shows a dialog for buying or earning one game prop, with its type chosen by a string argument
 * that every per-type lookup here switches on. The base dialog supplies the frame, progress
 * dialog, subscription tracking and purchase verification, and this class fills its content area
 * with two blocks. The item block plays a rewarded ad and tops the prop up through GameProps. The
 * buy block loads the product price, checks purchase history, then starts or resumes a purchase.
 * Views must be created before loadProduct runs, and async callbacks fall silent once the view is
 * destroyed because they reach views only through the nullable binding.
 */
package com.evrarel.pixelworld.ui.dialog

import android.animation.ValueAnimator
import android.graphics.Color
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
import com.evrarel.pixelworld.R
import com.evrarel.pixelworld.ads.reward.MaxRewardedAdRepo
import com.evrarel.pixelworld.billing.InAppBillingManager
import com.evrarel.pixelworld.firebase.AuthManager
import com.evrarel.pixelworld.music.SoundPoolPlayerUtil
import com.evrarel.pixelworld.utils.CommonUtil
import com.evrarel.pixelworld.utils.GameProps
import com.evrarel.pixelworld.utils.RI
import com.evrarel.pixelworld.utils.doAnalytics
import com.evrarel.pixelworld.utils.getAnalyticsBundle
import com.evrarel.pixelworld.utils.toastOne
import databinding.PropsBillingBinding
import extensions.dp2px
import extensions.requireCtx
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.MainScope
import java.util.UUID

/**
 * Coroutine scope comes from MainScope by delegation; no coroutine is launched in this class.
 */
class PropsBillingDialogFragment : BillingDialogFragment(), CoroutineScope by MainScope() {
    /**
     * Missing argument gives an empty type, so every lookup falls to its else branch: empty
     * product key, zero resources, zero counts.
     */
    private val mType by lazy {
        requireArguments().getString("ARGS_PROPS_TYPE") ?: ""
    }

    /**
     * Spinner drawable whose level is driven from 0 to 10000 by the animator in loadProduct; the
     * !! throws if the resource cannot be loaded.
     */
    private val mRotateDrawable by lazy {
        ContextCompat.getDrawable(requireCtx(), R.drawable.progress_billing_loading)!!
    }

    /**
     * Set in initRootView and cleared in onDestroyView; billing and ad callbacks use safe calls so
     * a late result after teardown changes nothing.
     */
    private var binding3: PropsBillingBinding? = null
    /**
     * Stays false until price details arrive; while false, a buy tap reloads the product instead
     * of purchasing.
     */
    private var productLoaded = false
    private var requestId: String? = null
    /**
     * Count read once when the view is built and passed to GameProps when a reward is granted.
     */
    private var originalCount = 0
    /**
     * Derived from originalCount in initRootView; it is the amount handed to onRepayProps on an ad
     * reward.
     */
    private var remainingRewardCount = 0
    private var animator: ValueAnimator? = null

    /**
     * Both listeners are plain fields filled by newInstance and are not kept in the arguments, so
     * a fragment rebuilt by the system has them null and the safe calls skip them.
     */
    private var onRewardListener: (() -> Unit)? = null
    private var onLoginListener: (() -> Unit)? = null

    /**
     * Billing product id for the current type, used both for price lookup and for purchase history
     * and buying.
     */
    private fun getProductKey(): String {
        return when(mType) {
            "PROPS_BUCKET" -> "pixel_bucket"
            "PROPS_BRUSH" -> "pixel_gun"
            "PROPS_WAND" -> "magic_wand"
            "PROPS_MAGIC_BRUSH" -> "magic_brush"
            else -> ""
        }
    }

    private fun getTitleRes(): Int {
        return when(mType) {
            "PROPS_BUCKET" -> R.string.pixel_bucket
            "PROPS_BRUSH" -> R.string.pixel_gun
            "PROPS_WAND" -> R.string.magic_wand
            "PROPS_MAGIC_BRUSH" -> R.string.magic_brush
            else -> 0
        }
    }

    /**
     * Cap for the type minus the owned count, e.g. PROPS_BRUSH with 0 owned gives 2 - 0 = 2, with
     * 1 owned gives 1.
     */
    private fun getRemainingRewardCount(rewardCount: Int): Int {
        return when(mType) {
            "PROPS_BUCKET" -> 1 - rewardCount
            "PROPS_BRUSH" -> 2 - rewardCount
            "PROPS_WAND" -> 1 - rewardCount
            "PROPS_MAGIC_BRUSH" -> 1 - rewardCount
            else -> 0
        }
    }

    /**
     * Passes the same per-type cap used in getRemainingRewardCount (2 for the brush type, 1 for
     * the others) along with the props name.
     */
    private fun getOwnedCount(): Int {
        return when(mType) {
            "PROPS_BUCKET" -> GameProps.allRepayRemainOne("bucket", 1, false)
            "PROPS_BRUSH" -> GameProps.allRepayRemainOne("gun", 2, false)
            "PROPS_WAND" -> GameProps.allRepayRemainOne("stick", 1, false)
            "PROPS_MAGIC_BRUSH" -> GameProps.allRepayRemainOne("brush", 1, false)
            else -> 0
        }
    }

    private fun getPropsName(): String {
        return when(mType) {
            "PROPS_BUCKET" -> "bucket"
            "PROPS_BRUSH" -> "gun"
            "PROPS_WAND" -> "stick"
            "PROPS_MAGIC_BRUSH" -> "brush"
            else -> ""
        }
    }

    /**
     * These two types hide the ad block and get the shine background behind their icons.
     */
    private fun isSpecialProp(): Boolean {
        return mType == "PROPS_MAGIC_BRUSH" || mType == "PROPS_WAND"
    }

    /**
     * Shows the spinner, disables retry and requests price details; success fills the buy block
     * and hides the spinner, failure stops the spin and turns retry into an enabled refresh
     * button.
     */
    private fun loadProduct() {
        // Only unsafe access here, so callers must run this while the binding exists:
        // onActivityCreated, the retry button and the buy button all do.
        binding3!!.buyBlock.priceLoading.visibility = View.INVISIBLE
        binding3?.loadingIcon?.visibility = View.VISIBLE
        binding3?.retryButton?.visibility = View.VISIBLE
        binding3?.retryButton?.setImageDrawable(mRotateDrawable)
        binding3?.retryButton?.isEnabled = false
        // Linear 0..10000 over 1200 ms, repeated forever, which turns one full level sweep of the
        // drawable per cycle; it runs until cancelled on failure or in onDestroyView.
        this.animator = ValueAnimator.ofInt(0, 10000).apply {
            interpolator = LinearInterpolator()
            addUpdateListener {
                mRotateDrawable.level = it.animatedValue as Int
            }
            repeatCount = ValueAnimator.INFINITE
            duration = 1200L
            start()
        }

        // Subscription is handed to setDisposable so the base dialog owns its lifetime.
        setDisposable(InAppBillingManager.get()
            .getProductDetail(getProductKey(), { product, productInfo ->
                binding3?.buyBlock?.nameText?.text = product.oneTimePurchaseOfferDetails!!.formattedPrice
                binding3?.buyBlock?.ownedText?.text = getString(R.string.consume_props, productInfo.originalCount)
                productLoaded = true

                // Extra amount beyond the base pack, e.g. nowCount 15 and originalCount 10 show 5;
                // zero or less hides the text.
                val remainCount = productInfo.nowCount - productInfo.originalCount
                binding3?.buyBlock?.remainText?.text = getString(R.string.consume_props, remainCount)
                binding3?.buyBlock?.remainText?.isVisible = remainCount > 0

                binding3?.buyBlock?.buyButton?.isEnabled = true
                binding3?.buyBlock?.priceLoading?.isVisible = true
                binding3?.loadingIcon?.isVisible = false
                binding3?.retryButton?.isVisible = false
            }, {
                // The error code appears only for BillingException; any other error logs and
                // reports the text null.
                Log.e("PropsBillDialogFragment", "fail: ${(it as? InAppBillingManager.BillingException)?.code}")
                toastOne(R.string.tip_product_load_fail)
                doAnalytics
                    .logEvent("价格加载失败", getAnalyticsBundle("商品名_信息" to "${mType}_${(it as? InAppBillingManager.BillingException)?.code}"))
                    .logEventFacebook("goods_price_fail", getAnalyticsBundle("number_msg" to "${mType}_${(it as? InAppBillingManager.BillingException)?.code}"))

                // Retry stays visible after failure so the user can start loadProduct again.
                animator?.cancel()
                binding3?.retryButton?.setImageResource(R.drawable.icon_refresh)
                binding3?.retryButton?.isEnabled = true

            })
        )
    }

    /**
     * Logs an analytics event for the bucket and brush types only, then grants reward source 1
     * once an ad finishes with a true result.
     */
    private fun showAd() {
        when(mType) {
            "PROPS_BRUSH" -> {
                doAnalytics.logEvent("像素枪窗_视频", null)
                    .logEventFacebook("gun_video", null)
            }
            "PROPS_BUCKET" -> {
                doAnalytics.logEvent("像素罐窗_视频", null)
                    .logEventFacebook("bucket_video", null)
            }
        }

        // Test flag skips the ad and grants the reward at once.
        if (RI.AD_TEST) {
            grantReward(1)
            return
        }
        if (MaxRewardedAdRepo.instance.isAdReady()) {
            MaxRewardedAdRepo.instance.showAd(
                requireActivity(),
                {
                    if (it) {
                        grantReward(1)
                    }
                },
                null
            )
        } else {
            showProgressDialog()
            // On the load callback, a destroyed view ends the flow without touching the progress
            // dialog; a true result shows the load-failure toast and false calls showAd again,
            // which rechecks readiness.
            MaxRewardedAdRepo.instance.loadAd(requireActivity()) {
                if (view == null) {
                    return@loadAd
                }
                hideProgressDialog()
                if (it) {
                    toastOne(R.string.load_failed)
                } else {
                    showAd()
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    /**
     * Inflates the prop layout into the base content area, sets both blocks' icons and styles, and
     * wires their click handlers.
     */
    override fun initRootView(rootView: View) {
        super.initRootView(rootView)
        binding3 = PropsBillingBinding.inflate(LayoutInflater.from(activity), contentLayout, false)
        contentLayout.addView(binding3!!.root)
        (binding.contentCard.layoutParams as ViewGroup.MarginLayoutParams).topMargin = dp2px(32)
        binding.ribbonImage.setImageResource(R.drawable.img_buytool_ribbon)
        binding3!!.adLayout.isGone = isSpecialProp()

        binding3!!.itemBlock.iconImage.setImageResource(getProductImgRes())
        binding3!!.itemBlock.iconImage.setBackgroundResource(if (isSpecialProp()) R.drawable.img_buyitem_shine else 0)
        binding3!!.itemBlock.nameText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_advideo, 0,0,0)
        binding3!!.itemBlock.nameText.setShadowLayer(2f, 0f, 2f, Color.parseColor("#117D25"))

        // Order matters: remainingRewardCount is computed from originalCount, so the owned count
        // must be read first.
        originalCount = getOwnedCount()
        remainingRewardCount = getRemainingRewardCount(originalCount)
        binding3!!.itemBlock.ownedText.text = getString(R.string.consume_props, originalCount)
        binding3!!.itemBlock.buyButton.setOnClickListener {
            // Proceeds only when isFastClick returns true; any other tap is ignored before sound
            // or ad.
            if (!CommonUtil.isFastClick())
                return@setOnClickListener
            SoundPoolPlayerUtil.playOld(requireActivity(), R.raw.sound_color)
            showAd()
        }

        binding3!!.buyBlock.iconImage.setImageResource(getProductImgRes())
        binding3!!.buyBlock.iconImage.setBackgroundResource(if (isSpecialProp()) R.drawable.img_buyitem_shine else 0)
        binding3!!.buyBlock.buyButton.setBackgroundResource(R.drawable.btn_normal_orange)
        binding3!!.buyBlock.nameText.setCompoundDrawablesWithIntrinsicBounds(0,0,0,0)
        binding3!!.buyBlock.nameText.setShadowLayer(2f, 0f, 2f, Color.parseColor("#C44B35"))

        binding3!!.buyBlock.buyButton.setOnClickListener {
            if (!CommonUtil.isFastClick())
                return@setOnClickListener
            SoundPoolPlayerUtil.playOld(requireActivity(), R.raw.sound_color)
            val user = AuthManager.instance.currentUser
            // Anonymous users are sent to the login callback and no purchase starts.
            if (user?.isAnonymous == true) {
                onLoginListener?.invoke()
                return@setOnClickListener
            }
            when(mType) {
                "PROPS_BUCKET" -> {
                    doAnalytics.logEvent("像素罐窗_购买", null)
                        .logEventFacebook("bucket_buy", null)
                }
                "PROPS_BRUSH" -> {
                    doAnalytics.logEvent("像素枪窗_购买", null)
                        .logEventFacebook("gun_buy", null)
                }
                "PROPS_WAND" -> {
                    doAnalytics.logEvent("魔法棒窗_购买", null)
                        .logEventFacebook("wand_buy", null)
                }
                "PROPS_MAGIC_BRUSH" -> {
                    doAnalytics.logEvent("魔法刷窗_购买", null)
                        .logEventFacebook("brush_buy", null)
                }
            }
            // Until a price has loaded, a tap retries loading instead of buying.
            if (!productLoaded) {
                loadProduct()
                return@setOnClickListener
            }

            requestId = UUID.randomUUID().toString()
            // An earlier purchase found in history is verified directly without buying again;
            // otherwise a new purchase flow starts, and a null observable means nothing happens.
            setDisposable(InAppBillingManager.get().getPurchaseHistory(getProductKey()).subscribe {
                if (it.value == null) {
                    val observable = InAppBillingManager.get()
                        .getBuyObservable(getProductKey(), requireActivity())
                    if (observable != null) {
                        // The progress dialog stays up until the purchase stream errors or
                        // completes; each emitted purchase is verified.
                        showProgressDialog {}
                        observable.subscribe({ purchase ->
                            startVerify(purchase)
                        }, {
                            toastOne(R.string.network_error)
                            hideProgressDialog()
                        }, {
                            hideProgressDialog()
                        }).let(::setDisposable)
                    }
                } else {
                    startVerify(it.value)
                }
            })
        }

        logPageView()
    }

    /**
     * Needs binding3 already set by initRootView; it sets the title, hides the tip, wires retry
     * and starts the first price load.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        binding.titleText.setText(getTitleRes())
        binding.tipText.isVisible = false
        binding3!!.retryButton.setOnClickListener {
            SoundPoolPlayerUtil.playOld(requireActivity(), R.raw.sound_color)
            loadProduct()
        }
        loadProduct()
    }

    /**
     * Stops the spinner and drops the binding so later callbacks find no views.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        animator?.cancel()
        binding3 = null
    }

    fun setOnRewardListener(listener: () -> Unit) {
        onRewardListener = listener
    }

    fun setOnLoginListener(listener: () -> Unit) {
        onLoginListener = listener
    }

    /**
     * Adds the dialog with a plain transaction and no transition; commit throws if the manager has
     * already saved its state.
     */
    fun showDialog(manager: FragmentManager, tag: String) {
        val ft = manager.beginTransaction()
        ft.setTransition(FragmentTransaction.TRANSIT_NONE)
        ft.add(this, tag)
        ft.commit()
    }

    /**
     * Logs one page-view event per known type; an unknown type logs nothing.
     */
    fun logPageView() {
        when(mType) {
            "PROPS_BUCKET" -> {
                doAnalytics.logEvent("像素罐弹窗_PV", null)
                    .logEventFacebook("bucket_pv", null)
            }

            "PROPS_BRUSH" -> {
                doAnalytics.logEvent("像素枪窗_PV", null)
                    .logEventFacebook("gun_pv", null)
            }
            "PROPS_WAND" -> {
                doAnalytics.logEvent("魔法棒弹窗_PV", null)
                    .logEventFacebook("wand_pv", null)
            }
            "PROPS_MAGIC_BRUSH" -> {
                doAnalytics.logEvent("魔法刷弹窗_PV", null)
                    .logEventFacebook("brush_pv", null)
            }
        }
    }

    /**
     * Logs a purchase result of 1 after the base verification success handling.
     */
    override fun onVerifySuccess() {
        super.onVerifySuccess()
        when(mType) {
            "PROPS_BUCKET" -> {
                doAnalytics.logEvent("像素罐窗_购买结果", getAnalyticsBundle("结果" to "1"))
                    .logEventFacebook("bucket_buy_result", getAnalyticsBundle("result" to "1"))
            }

            "PROPS_BRUSH" -> {
                doAnalytics.logEvent("像素枪窗_购买结果", getAnalyticsBundle("结果" to "1"))
                    .logEventFacebook("gun_buy_result", getAnalyticsBundle("result" to "1"))
            }
            "PROPS_WAND" -> {
                doAnalytics.logEvent("魔法棒窗_购买结果", getAnalyticsBundle("结果" to "1"))
                    .logEventFacebook("wand_buy_result", getAnalyticsBundle("result" to "1"))
            }
            "PROPS_MAGIC_BRUSH" -> {
                doAnalytics.logEvent("魔法刷窗_购买结果", getAnalyticsBundle("结果" to "1"))
                    .logEventFacebook("brush_buy_result", getAnalyticsBundle("result" to "1"))
            }
        }
    }

    /**
     * Same events as onVerifySuccess with result 0.
     */
    override fun onVerifyFailed() {
        super.onVerifyFailed()
        when(mType) {
            "PROPS_BUCKET" -> {
                doAnalytics.logEvent("像素罐窗_购买结果", getAnalyticsBundle("结果" to "0"))
                    .logEventFacebook("bucket_buy_result", getAnalyticsBundle("result" to "0"))
            }

            "PROPS_BRUSH" -> {
                doAnalytics.logEvent("像素枪窗_购买结果", getAnalyticsBundle("结果" to "0"))
                    .logEventFacebook("gun_buy_result", getAnalyticsBundle("result" to "0"))
            }
            "PROPS_WAND" -> {
                doAnalytics.logEvent("魔法棒窗_购买结果", getAnalyticsBundle("结果" to "0"))
                    .logEventFacebook("wand_buy_result", getAnalyticsBundle("result" to "0"))
            }
            "PROPS_MAGIC_BRUSH" -> {
                doAnalytics.logEvent("魔法刷窗_购买结果", getAnalyticsBundle("结果" to "0"))
                    .logEventFacebook("brush_buy_result", getAnalyticsBundle("result" to "0"))
            }
        }
    }

    /**
     * Logs a close event for the known types after the base cancel handling.
     */
    override fun onCancel() {
        super.onCancel()
        when(mType) {
            "PROPS_BUCKET" -> {
                doAnalytics.logEvent("像素罐窗_关闭", null)
                    .logEventFacebook("bucket_close", null)
            }

            "PROPS_BRUSH" -> {
                doAnalytics.logEvent("像素枪窗_关闭", null)
                    .logEventFacebook("gun_close", null)
            }
            "PROPS_WAND" -> {
                doAnalytics.logEvent("魔法棒窗_关闭", null)
                    .logEventFacebook("wand_close", null)
            }
            "PROPS_MAGIC_BRUSH" -> {
                doAnalytics.logEvent("魔法刷窗_关闭", null)
                    .logEventFacebook("brush_close", null)
            }
        }
    }

    /**
     * For source 1 it repays the remaining count and records the reward with the original count,
     * e.g. brush with 0 owned calls onRepayProps("gun", 2) then onRewardProps(1, "gun", 0); any
     * other source skips GameProps but still notifies and dismisses.
     */
    override fun grantReward(rewardFrom: Int) {
        // Nothing is granted if the view is already gone.
        if (view == null)
            return

        if (rewardFrom == 1) {
            GameProps.onRepayProps(getPropsName(), remainingRewardCount)
            GameProps.onRewardProps(rewardFrom, getPropsName(), originalCount)
        }
        onRewardListener?.invoke()
        // Allowing state loss lets the dismissal run even after the host has saved its state.
        dismissAllowingStateLoss()
    }

    /**
     * Icon shared by both blocks; 0 for an unknown type.
     */
    override fun getProductImgRes(): Int {
        return when(mType) {
            "PROPS_BUCKET" -> R.drawable.icon_tool_bucket
            "PROPS_BRUSH" -> R.drawable.icon_tool_gun
            "PROPS_WAND" -> R.drawable.icon_tool_magic
            "PROPS_MAGIC_BRUSH" -> R.drawable.icon_tool_brush
            else -> 0
        }
    }

    companion object {
        /**
         * Stores the type in the arguments so it survives recreation, while both callbacks live
         * only in this instance.
         */
        fun newInstance(propsType: String, onReward: () -> Unit, onLogin: () -> Unit): PropsBillingDialogFragment {
            val dialog = PropsBillingDialogFragment()
            val args = Bundle()
            args.putString("ARGS_PROPS_TYPE", propsType)
            dialog.arguments = args
            dialog.setOnRewardListener(onReward)
            dialog.setOnLoginListener(onLogin)
            return dialog
        }
    }

}
