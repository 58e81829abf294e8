/*
 * Wraps a single Play Billing client for the "remove_ads" in-app product and exposes it as a
 * lazily created singleton through get(). init builds and connects the client. On successful setup
 * it caches the product details, reads purchase history into removeAds and posts an
 * ADS_STATE_CHANGED event. buy launches the purchase flow only when connected and when details are
 * cached; otherwise it starts that work and returns false. Results arrive through
 * onPurchasesUpdated, which records ownership in preferences and in removeAds, then reports
 * through ADS_BUY_RES and ADS_STATE_CHANGED events.
 */
package com.evrarel.pixelworld.billing

import android.annotation.SuppressLint
import android.app.Activity
import android.util.Log
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.SkuDetails
import com.android.billingclient.api.SkuDetailsParams
import com.evrarel.pixelworld.utils.RI
import eventbus.AppEventBus
import events.AdsBuyResult
import events.AdsStateChanged
import helper.ContextHelper
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

class RemoveAdsManager private constructor(): PurchasesUpdatedListener {

    companion object {
        const val SKU_REMOVE_ADS = "remove_ads"
        const val KEY_REMOVE_ADS = "sp_key_remove_ads"
        /**
         * Created on the first call to get(); Kotlin's lazy is synchronized by default, so every
         * caller shares one instance.
         */
        private val instance: RemoveAdsManager by lazy { RemoveAdsManager() }
        private const val TAG = "RemoveAdsManager"

        fun get(): RemoveAdsManager = instance
    }

    /**
     * Null until init runs; requestSku, checkHasBuy, buy and handlePurchase dereference it with
     * !!, so init must be called first.
     */
    private var billingClient: BillingClient? = null

    /**
     * Set true only by an OK setup result, and set false on disconnect, failed setup or destroy;
     * buy uses it to decide whether to reconnect.
     */
    var isConnected: Boolean = false
        private set

    /**
     * Filled by the first successful requestSku query and reused afterwards; a non-null value
     * makes requestSku return immediately.
     */
    var removeAdsSku: SkuDetails? = null
    /**
     * Null means ownership is not yet known (before setup or after destroy); true or false comes
     * from the history check or from purchase handling.
     */
    var removeAds: Boolean? = null
        private set

    @SuppressLint("CheckResult")
    fun init(activity: Activity, connected: (() -> Unit)? = null) {
        billingClient = BillingClient.newBuilder(activity)
            .setListener(this)
            .enablePendingPurchases()
            .build()
        Log.e(TAG, "start connect billing client")
        billingClient!!.startConnection(object : BillingClientStateListener {
            override fun onBillingServiceDisconnected() {
                Log.e(TAG, "onBillingServiceDisconnected")
                isConnected = false
            }

            @SuppressLint("CheckResult")
            override fun onBillingSetupFinished(billingResult: BillingResult) {
                Log.e(TAG, "onBillingSetupFinished: ${billingResult.responseCode}")
                if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                    isConnected = true
                    connected?.invoke()
                    requestSku()
                    // The Disposable is not kept; the result arrives on the main thread, and an
                    // error is treated as not owned.
                    checkHasBuy().subscribe({
                        Log.e(TAG, "removeAds: $removeAds")
                        removeAds = it
                        AppEventBus.instance.post("ADS_STATE_CHANGED", AdsStateChanged(false))
                    }, {
                        removeAds = false
                        AppEventBus.instance.post("ADS_STATE_CHANGED", AdsStateChanged(false))
                    }, {

                    })
                }else {
                    // Any non-OK setup code counts as not owned, so listeners still receive a
                    // state event.
                    isConnected = false
                    removeAds = false
                    AppEventBus.instance.post("ADS_STATE_CHANGED", AdsStateChanged(false))
                }
            }

        })
    }

    /**
     * The history query runs only when the Observable is subscribed. For example, an OK result
     * with a null list emits false and then completes, while a non-OK code emits
     * BillingResponseCodeException carrying that code.
     */
    private fun checkHasBuy(): Observable<Boolean> {
        return Observable.create<Boolean> { emitter ->
            billingClient!!.queryPurchaseHistoryAsync(BillingClient.SkuType.INAPP) { result, historyResult ->
                if (result.responseCode == BillingClient.BillingResponseCode.OK) {
                    val hasBuy = historyResult?.any { it.products.contains(SKU_REMOVE_ADS) } ?: false
                    if (hasBuy) Log.e(TAG, "queryPurchaseHistoryAsync true")
                    emitter.onNext(hasBuy)
                    emitter.onComplete()
                }else {
                    emitter.onError(BillingResponseCodeException(result.responseCode))
                }
            }
        }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
    }

    /**
     * An OK result with a list passes each purchase to handlePurchase. ITEM_ALREADY_OWNED is
     * granted as success with AdsBuyResult(true, true). Every other case, including OK with a null
     * list, posts a failure that carries the response code.
     */
    override fun onPurchasesUpdated(billingResult: BillingResult, purchases: List<Purchase>?) {
        if (billingResult.responseCode == BillingClient.BillingResponseCode.OK && purchases != null) {
            for (purchase in purchases) {
                handlePurchase(purchase)
            }
        }else if (billingResult.responseCode == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
            RI.savePrefs(ContextHelper.getApplication(this), KEY_REMOVE_ADS, true)
            removeAds = true
            AppEventBus.instance.post("ADS_BUY_RES", AdsBuyResult(true, true))
            AppEventBus.instance.post("ADS_STATE_CHANGED", AdsStateChanged(false))
        }else {
            AppEventBus.instance.post("ADS_BUY_RES", AdsBuyResult(false, responseCode = billingResult.responseCode))
        }
    }

    /**
     * Returns true only when launchBillingFlow was called. False means the connection or the
     * product details were missing and retrieval was started, so the caller has to call again
     * later.
     */
    fun buy(activity: Activity): Boolean {
        if (!isConnected) {
            init(activity)
            return false
        }
        if (removeAdsSku == null) {
            requestSku {

            }
            return false
        }

        Log.e(TAG, "buy remove ads")
        val flowParams = BillingFlowParams.newBuilder().setSkuDetails(removeAdsSku!!).build()
        val result = billingClient!!.launchBillingFlow(activity, flowParams)
        // The immediate launch result is checked for an already-owned item, granting it the same
        // way as the matching branch in onPurchasesUpdated.
        if (result.responseCode == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
            RI.savePrefs(ContextHelper.getApplication(this), KEY_REMOVE_ADS, true)
            removeAds = true
            AppEventBus.instance.post("ADS_BUY_RES", AdsBuyResult(true, true))
            AppEventBus.instance.post("ADS_STATE_CHANGED", AdsStateChanged(false))
        }
        return true
    }

    /**
     * Requests details for the single SKU and keeps the first entry; an OK result with a null or
     * empty list goes to fail.
     */
    fun requestSku(success: (() -> Unit)? = null, fail: ((BillingResult) -> Unit)? = null) {
        if (removeAdsSku != null) {
            success?.invoke()
            return
        }
        val skuList = ArrayList<String>()
        skuList.add(SKU_REMOVE_ADS)
        val params = SkuDetailsParams.newBuilder()
            .setSkusList(skuList)
            .setType(BillingClient.SkuType.INAPP)
            .build()
        billingClient!!.querySkuDetailsAsync(params) { result, skuDetailsList ->
            if (result.responseCode == BillingClient.BillingResponseCode.OK && skuDetailsList != null && !skuDetailsList.isEmpty()) {
                removeAdsSku = skuDetailsList[0]
                success?.invoke()
            }else {
                fail?.invoke(result)
            }
        }
    }

    /**
     * Acts only on purchases that list the SKU and are in PURCHASED state, so pending purchases
     * are ignored. An unacknowledged purchase is granted only after acknowledgement returns OK; an
     * acknowledged one is granted directly.
     */
    private fun handlePurchase(purchase: Purchase) {
        Log.e(TAG, "handlePurchase $purchase")
        if (purchase.products.contains(SKU_REMOVE_ADS) && purchase.purchaseState == Purchase.PurchaseState.PURCHASED) {
            if (!purchase.isAcknowledged) {
                val acknowledgePurchaseParams =
                    AcknowledgePurchaseParams
                        .newBuilder()
                        .setPurchaseToken(purchase.purchaseToken)
                        .build()

                billingClient!!.acknowledgePurchase(acknowledgePurchaseParams) { billingResult ->
                    if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                        // 变更取得商品
                        AppEventBus.instance.post("ADS_BUY_RES", AdsBuyResult(true))
                        RI.savePrefs(ContextHelper.getApplication(this), KEY_REMOVE_ADS, true)
                        removeAds = true
                        AppEventBus.instance.post("ADS_STATE_CHANGED", AdsStateChanged(false))
                    }else {
                        AppEventBus.instance.post("ADS_BUY_RES", AdsBuyResult(false, false, billingResult.responseCode))
                    }
                }
            }else {
                RI.savePrefs(ContextHelper.getApplication(this), KEY_REMOVE_ADS, true)
                removeAds = true
                AppEventBus.instance.post("ADS_BUY_RES", AdsBuyResult(true))
                AppEventBus.instance.post("ADS_STATE_CHANGED", AdsStateChanged(false))
            }
        }
    }

    /**
     * removeAdsSku is not cleared, so after a new init, requestSku reuses the cached details.
     */
    fun destroy() {
        isConnected = false
        removeAds = null
        billingClient?.endConnection()
    }
}
