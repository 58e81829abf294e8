package app.ads.rewarded

import android.app.Activity
import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxError
import com.applovin.mediation.MaxReward
import com.applovin.mediation.MaxRewardedAdListener
import com.applovin.mediation.ads.MaxRewardedAd
import com.evrarel.pixelworld.MainHandlerHolder
import com.evrarel.pixelworld.ads.core.max.bindActivityToRewarded

/**
 * One shared instance holds a single set of callbacks, so a second caller's load or show replaces
 * the earlier caller's callback.
 */
class RewardedAdManager : MainHandlerHolder(), MaxRewardedAdListener {
    companion object {
        private val sharedInstance by lazy {
            RewardedAdManager()
        }

        fun getInstance() = sharedInstance

        /**
         * Acts only while a load callback is pending and reports true, meaning failure. Clearing
         * it stops a later SDK result from reporting again; it is cleared and the ad destroyed
         * before the callback runs, so a load the callback starts keeps its callback and its ad.
         */
        private fun onLoadTimeout(manager: RewardedAdManager) {
            val callback = manager.onLoaded ?: return
            manager.isLoading = false
            manager.onLoaded = null

            manager.ad?.destroy()
            callback(true)
        }
    }

    private var onLoaded:((Boolean)->Unit)? = null
    private var onHidden:((Boolean)->Unit)? = null
    private var onClicked:(()->Unit)? = null
    private var ad: MaxRewardedAd? = null
    private var isLoading = false
    private var rewarded = false

    val isReady: Boolean
        get() = ad?.isReady == true

    fun load(activity: Activity, callback: ((Boolean)->Unit)?) {
        onLoaded = callback
        // Restarted on every call, even during a load in flight, so the latest caller gets a full
        // 15 seconds.
        getHandler().removeMessages(1001)
        // Reports the load as failed if no result arrives within 15 seconds
        postBlock(1001, 15000L) { onLoadTimeout(this) }
        // A load in flight is not restarted; the replaced callback receives its result.
        if (isLoading) return
        isLoading = true

        ad = MaxRewardedAd.getInstance("YOUR_MAX_REWARDED_AD_UNIT_ID", activity)
        ad?.setListener(this)
        ad?.loadAd()
    }

    fun show(activity: Activity, callback: ((Boolean)->Unit)?, clickCallback: (()->Unit)?) {
        // Reset so a reward from an earlier display cannot reach this display's hidden callback.
        rewarded = false
        ad?.bindActivityToRewarded(activity)
        onHidden = callback
        onClicked = clickCallback
        ad?.showAd()
    }

    override fun onAdLoaded(ad: MaxAd) {
        isLoading = false
        // false means loaded; failure and timeout pass true. Cleared before it runs, so a load
        // the callback starts keeps its own callback.
        val callback = onLoaded
        onLoaded = null
        callback?.invoke(false)
    }

    override fun onAdLoadFailed(adUnitId: String, error: MaxError) {
        isLoading = false
        val callback = onLoaded
        onLoaded = null
        callback?.invoke(true)
    }

    override fun onAdDisplayFailed(ad: MaxAd, error: MaxError) {

    }

    override fun onAdDisplayed(ad: MaxAd) {

    }

    override fun onAdHidden(ad: MaxAd) {
        onHidden?.invoke(rewarded)
        rewarded = false
        onHidden = null

        // The ad is single-use here; a new load is needed before the next show.
        this.ad?.destroy()
        this.ad = null
    }

    override fun onAdClicked(ad: MaxAd) {
        onClicked?.invoke()
    }

    override fun onUserRewarded(ad: MaxAd, reward: MaxReward) {
        rewarded = true
    }

}
