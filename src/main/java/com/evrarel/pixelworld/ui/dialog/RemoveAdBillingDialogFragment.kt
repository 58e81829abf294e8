/*
 * A billing dialog for removing ads that adds its own buy layout into the base class's
 * `contentLayout`. It asks `RemoveAdsManager` for the product, showing a spinning image with the
 * button disabled until the price arrives. On success the price is shown and the button enabled,
 * and on failure a refresh icon appears. A buy click reloads the product if none is known, or
 * starts the purchase and dismisses when `buy` returns true.
 */
package com.evrarel.pixelworld.ui.dialog

import android.animation.ValueAnimator
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableString
import android.text.style.TextAppearanceSpan
import android.view.LayoutInflater
import android.view.View
import android.view.animation.LinearInterpolator
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentTransaction
import com.evrarel.pixelworld.R
import com.evrarel.pixelworld.billing.RemoveAdsManager
import com.evrarel.pixelworld.music.SoundPoolPlayerUtil
import com.evrarel.pixelworld.utils.CommonUtil
import com.evrarel.pixelworld.utils.toastOne
import ext.ctx
import databinding.RemoveAdBillingBinding

class RemoveAdBillingDialogFragment: BillingDialogFragment() {

    private var _binding: RemoveAdBillingBinding? = null

    /**
     * Lazy, because `ctx` is only usable once the fragment is attached.
     */
    private val rotateDrawable by lazy {
        ContextCompat.getDrawable(ctx, R.drawable.progress_billing_loading)!!
    }
    private var animator: ValueAnimator? = null

    override fun initViews(rootView: View) {
        super.initViews(rootView)

        // Inflated with `attachToRoot` false and then added explicitly.
        _binding = RemoveAdBillingBinding.inflate(LayoutInflater.from(activity), contentLayout, false)
        contentLayout.addView(_binding!!.root)
        _binding?.buyLayout?.buyButton?.setOnClickListener { onBuyClicked(it) }
    }

    override fun getIconRes(): Int {
        return R.drawable.btn_adremove
    }

    override fun grantReward(rewardFrom: Int) {

    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        loadProduct()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        _binding = null
    }

    fun showInTransaction(manager: FragmentManager, tag: String) {
        manager.beginTransaction()
            .setTransition(FragmentTransaction.TRANSIT_NONE)
            .add(this, tag)
            .commit()
    }

    private fun showPrice(price: String) {
        try {
            val priceText = activity?.getString(R.string.dialog_buy, price) ?: ""
            val span = SpannableString(priceText)
            // The span styles the last `price.length` characters, e.g. 5 for "$1.99". An empty
            // `priceText` from a detached fragment gives a negative start, which throws and is
            // caught below.
            span.setSpan(TextAppearanceSpan(activity, R.style.style_buy), priceText.length - price.length, priceText.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            _binding?.buyLayout?.priceText?.text = span
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun onBuyClicked(view: View) {
        // Returns early whenever `isFastClick` reports false, so the click is ignored.
        if (!CommonUtil.isFastClick()) return

        SoundPoolPlayerUtil.playOld(requireActivity(), R.raw.sound_color)

        // With no product loaded yet, a click retries the load instead of buying.
        if (RemoveAdsManager.get().removeAdsSku == null) {
            loadProduct()
            return
        }

        if (RemoveAdsManager.get().buy(requireActivity())) {
            dismissAllowingStateLoss()
        }
    }

    private fun loadProduct() {
        _binding?.buyLayout?.buyButton?.isEnabled = false
        _binding?.buyLayout?.buyIcon?.visibility = View.GONE
        _binding?.buyLayout?.buyLabel?.visibility = View.GONE
        _binding?.buyLayout?.priceText?.visibility = View.GONE
        _binding?.buyLayout?.loadingImage?.visibility = View.VISIBLE
        _binding?.buyLayout?.loadingImage?.setImageDrawable(rotateDrawable)

        // Sweeps the drawable level across 0 to 10000 linearly every 1200 ms, without end, to spin
        // the image.
        animator = ValueAnimator.ofInt(0, 10000)
            .apply {
                interpolator = LinearInterpolator()
                addUpdateListener(::onRotateUpdate)
                repeatCount = ValueAnimator.INFINITE
                duration = 1200
                start()
            }

        disposeSubscription()
        RemoveAdsManager.get()
            .requestSku({
                // Uses `!!`, so it relies on the manager setting `removeAdsSku` before it calls
                // back with success.
                val sku = RemoveAdsManager.get().removeAdsSku!!
                showPrice(sku.price)
                _binding?.buyLayout?.buyLabel?.visibility = View.INVISIBLE
                _binding?.buyLayout?.loadingImage?.visibility = View.GONE
                _binding?.buyLayout?.priceText?.visibility = View.VISIBLE
                _binding?.buyLayout?.buyButton?.isEnabled = true
            }, {
                // After the spinner stops, the refresh icon appears and the button is re-enabled,
                // so the next click finds no product and calls `loadProduct` again.
                toastOne(R.string.tip_product_load_fail)
                animator?.cancel()
                view?.apply {
                    _binding?.buyLayout?.loadingImage?.setImageResource(R.drawable.icon_refresh_white)
                    _binding?.buyLayout?.buyButton?.isEnabled = true
                }
            })
    }

    private fun onRotateUpdate(value: ValueAnimator) {
        rotateDrawable.level = value.animatedValue as Int
    }

    companion object {
        @JvmName("newInstance")
        operator fun invoke(): RemoveAdBillingDialogFragment {
            return RemoveAdBillingDialogFragment()
        }
    }
}
