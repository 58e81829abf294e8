/*
 * Holds a single interstitial ad behind a lazily built shared instance. loadAd creates a new ad
 * with this object as listener, the load results clear the loading flag, and showAd presents the
 * ad once it reports ready. Closing the ad or a display failure runs onAdHidden, which calls the
 * hidden callback and then release, so every show needs a fresh loadAd.
 */
package com.evrarel.pixelworld.ads.interstitial

import android.app.Activity
import android.os.Message

import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxAdListener
import com.applovin.mediation.MaxError
import com.applovin.mediation.ads.MaxInterstitialAd
import com.evrarel.pixelworld.BaseAny
import com.evrarel.pixelworld.ads.core.max.bindActivityToInterstitial

/**
 * 描   述: 插页广告操作
 */
class MaxInterstitialAdRepo : BaseAny(), MaxAdListener {

    /**
     * Keeps loadAd from starting a second ad while one is loading; either load result or the
     * timeout message clears it.
     */
    private var loading = false

    private var showing = false
    private var interstitialAd: MaxInterstitialAd? = null
    private var loadedCallback: (() -> Unit)? = null
    private var hiddenCallback: (() -> Unit)? = null
    private var clickCallback: (() -> Unit)? = null
    private var loadFailedCallback: (() -> Unit)? = null
    private var displayFailedCallback: (() -> Unit)? = null

    private fun resetTimeout() {
        handler.removeMessages(MSG_LOAD_TIME_OUT)
        handler.sendEmptyMessageDelayed(MSG_LOAD_TIME_OUT, TIME_LOAD_OUT)
    }

    /**
     * Arrives 30000 ms (30 * 1000) after the last resetTimeout. It clears loading so that a load
     * that never reports back cannot block later loadAd calls, but it leaves the ad itself alone.
     */
    override fun handleMessage(msg: Message) {
        if (msg.what == MSG_LOAD_TIME_OUT) {
            loading = false
        }
    }

    /**
     * 释放接口回调
     */
    fun release() {
        clickCallback = null
        loadedCallback = null
        hiddenCallback = null
        displayFailedCallback = null
        loadFailedCallback = null
        interstitialAd?.destroy()
        interstitialAd = null
    }

    /**
     * 广告是否准备好了
     */
    val isAdReady: Boolean
        get() = interstitialAd?.isReady == true

    /**
     * 载入插页广告
     */
    fun loadAd(activity: Activity) {
        // Skips the load when an ad is already ready, one is on screen, or a load is in flight.
        if (isAdReady || showing || loading) return

        resetTimeout()
        loading = true
        interstitialAd = MaxInterstitialAd(AD_UNIT_ID, activity).apply {
            setListener(this@MaxInterstitialAdRepo)
        }
        interstitialAd?.loadAd()
    }

    /**
     * 显示插页广告
     */
    fun showAd(activity: Activity, callback: (() -> Unit)?): Boolean {
        if (showing) return false
        hiddenCallback = callback

        // Any exception from binding or showing is swallowed and reported as false, the same as
        // when no ad is ready.
        try {
            if (isAdReady) {
                interstitialAd?.bindActivityToInterstitial(activity)
                interstitialAd?.showAd()
                return true
            }
        } catch (e: Throwable) {
        }

        return false
    }

    override fun onAdLoaded(ad: MaxAd) {
        loading = false
        loadedCallback?.invoke()
    }

    override fun onAdLoadFailed(adUnitId: String, error: MaxError) {
        loading = false
        loadFailedCallback?.invoke()
    }

    override fun onAdDisplayed(ad: MaxAd) {
        showing = false
    }

    override fun onAdDisplayFailed(ad: MaxAd, error: MaxError) {
        // Ends as a closed ad does, so the caller waiting on hiddenCallback hears of it.
        onAdHidden(ad)
    }

    override fun onAdClicked(ad: MaxAd) {
        clickCallback?.invoke()
    }

    /**
     * The callback runs before release, because release nulls every callback and destroys the ad;
     * isAdReady is false afterwards.
     */
    override fun onAdHidden(ad: MaxAd) {
        showing = false
        hiddenCallback?.invoke()
        release()
    }

    companion object {
        private const val TIME_LOAD_OUT: Long = 30 * 1000
        private const val MSG_LOAD_TIME_OUT: Int = 0x10

        private const val AD_UNIT_ID = "YOUR_MAX_INTERSTITIAL_AD_UNIT_ID"

        val instance: MaxInterstitialAdRepo by lazy { MaxInterstitialAdRepo() }
    }
}
