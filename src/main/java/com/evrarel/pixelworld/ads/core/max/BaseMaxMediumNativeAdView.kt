/*
 * Hosts an AppLovin MAX ad view inside this frame and passes the SDK's listener callbacks on to
 * the host callbacks inherited from BaseNativeAdView. When a load succeeds, onAdLoaded stops the
 * ad view's auto refresh and places it as the only child, full width and 250 dp tall, centred. It
 * then reports the load. Clicks and hides are forwarded, while load failures are only logged and
 * reach no host callback.
 */
package com.evrarel.pixelworld.ads.core.max

import android.content.Context
import android.util.AttributeSet
import android.util.Log
import android.view.Gravity
import android.widget.FrameLayout
import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxAdViewAdListener
import com.applovin.mediation.MaxError
import com.applovin.mediation.ads.MaxAdView
import com.applovin.sdk.AppLovinSdkUtils
import com.evrarel.pixelworld.ads.core.BaseNativeAdView

abstract class BaseMaxMediumNativeAdView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet?, defStyle: Int = 0
) : BaseNativeAdView(context, attrs, defStyle), MaxAdViewAdListener {

    /**
     * Nothing here assigns it. While it is null, onAdLoaded skips attaching but still fires
     * blockAdLoaded.
     */
    protected var adView: MaxAdView? = null

    protected abstract fun getAdUnitId(): String

    override fun getLogTag(): String = "MAX_MREC"
    override fun getUnitName(): String = "MREC"

    override fun onAdClicked(ad: MaxAd) {
        blockAdClick?.invoke(this)
    }

    override fun onAdDisplayed(ad: MaxAd) {
        Log.e("BaseMaxMNativeAdView", "onAdDisplayed: " + ad.networkName)
    }

    override fun onAdHidden(ad: MaxAd) {
        blocAdNeedHide?.invoke(this)
    }

    override fun onAdLoadFailed(adUnitId: String, error: MaxError) {
        Log.e(
            "BaseMaxMNativeAdView",
            "onAdLoadFailed: " + adUnitId + ", error: " + error.message
        )
    }

    override fun onAdExpanded(ad: MaxAd) {
        // DO NOTHING
    }

    override fun onAdCollapsed(ad: MaxAd) {
        // DO NOTHING
    }

    override fun onAdDisplayFailed(ad: MaxAd, error: MaxError) {
        // DO NOTHING
    }

    override fun onAdLoaded(ad: MaxAd) {
        adView?.also {
            // Stopping auto refresh keeps the SDK from reloading this view on its own timer, so
            // the loaded ad stays until another load is requested.
            it.stopAutoRefresh()
            attachAdView(it)
        }
        blockAdLoaded?.invoke(this)
    }

    protected open fun attachAdView(adView: MaxAdView) {
        // Clearing first keeps the frame at a single child, so repeated loads replace the ad view
        // instead of stacking copies.
        removeAllViews()
        val height = AppLovinSdkUtils.dpToPx(context, 250)
        val layoutParams =
            FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, height)
        layoutParams.gravity = Gravity.CENTER
        addView(adView, layoutParams)
    }

}
