/*
 * Loads and shows a rewarded ad through a lazily built shared instance and tells callers whether
 * the user earned the reward. loadAd arms a timeout and starts a load unless one is running, then
 * reports cancel=true on failure or timeout and false on success, whichever comes first.
 * onAdHidden reports the reward flag and destroys the ad, so each show needs another loadAd.
 */
package com.evrarel.pixelworld.ads.reward

import android.app.Activity

import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxError
import com.applovin.mediation.MaxReward
import com.applovin.mediation.MaxRewardedAdListener
import com.applovin.mediation.ads.MaxRewardedAd
import com.evrarel.pixelworld.BaseAny
import com.evrarel.pixelworld.ads.core.max.bindActivityToRewarded

/**
 * 描   述: 激励广告操作
 */
class MaxRewardedAdRepo : BaseAny(), MaxRewardedAdListener {

    private var loading = false
    private var rewarded = false
    private var rewardedAd: MaxRewardedAd? = null
    private var loadCallback: ((cancel: Boolean) -> Unit)?= null
    private var rewardCallback: ((rewarded: Boolean) -> Unit)? = null
    private var clickCallback: (() -> Unit)? = null

    /**
     * 广告是否准备好了
     */
    val isAdReady: Boolean
        get() = rewardedAd?.isReady == true

    /**
     * 载入激励广告
     */
    fun loadAd(activity: Activity, callback: ((cancel: Boolean) -> Unit)?) {
        // A second call while loading replaces the first caller's callback and re-arms the timeout
        // but starts no new load, so the first caller is never called back.
        loadCallback = callback
        handler.removeMessages(MSG_LOAD_TIME_OUT)
        scheduleBlock(MSG_LOAD_TIME_OUT, TIME_LOAD_OUT_LONG) {
            // Acts only if no load result has arrived yet, because both load callbacks null
            // loadCallback after using it. The limit is 15000 ms.
            if (loadCallback != null) {
                loading = false
                loadCallback?.invoke(true)
                loadCallback = null
                rewardedAd?.destroy()
            }
        }
        if (loading) return
        loading = true
        rewardedAd = MaxRewardedAd.getInstance(AD_UNIT_ID, activity)
        rewardedAd?.setListener(this)
        rewardedAd?.loadAd()
    }

    /**
     * 显示激励广告
     *
     * @param activity 当前页面
     */
    fun showAd(activity: Activity, callback: ((rewarded: Boolean) -> Unit)?, click: (() -> Unit)?) {
        // Reset so that a reward from an earlier show is not reported for this one.
        rewarded = false

        rewardedAd?.bindActivityToRewarded(activity)

        rewardCallback = callback
        rewardedAd?.showAd()
    }

    override fun onAdLoaded(ad: MaxAd) {
        loading = false
        loadCallback?.invoke(false)
        loadCallback = null
    }

    override fun onAdLoadFailed(adUnitId: String, error: MaxError) {
        loading = false
        loadCallback?.invoke(true)
        loadCallback = null
    }

    override fun onAdDisplayed(ad: MaxAd) {

    }

    override fun onAdDisplayFailed(ad: MaxAd, error: MaxError) {

    }

    override fun onAdClicked(ad: MaxAd) {
        clickCallback?.invoke()
    }

    override fun onAdHidden(ad: MaxAd) {
        // Reports true only if onUserRewarded ran during this show, and false when the user closes
        // the ad early.
        rewardCallback?.invoke(rewarded)
        rewarded = false
        rewardCallback = null
        rewardedAd?.destroy()
        rewardedAd = null
    }

    override fun onUserRewarded(ad: MaxAd, reward: MaxReward) {
        rewarded = true
    }

    companion object {
        private const val TIME_LOAD_OUT_LONG = 15 * 1000.toLong()
        private const val MSG_LOAD_TIME_OUT = 1001
        private const val AD_UNIT_ID = "YOUR_MAX_REWARDED_AD_UNIT_ID"

        val instance: MaxRewardedAdRepo by lazy { MaxRewardedAdRepo() }
    }
}
