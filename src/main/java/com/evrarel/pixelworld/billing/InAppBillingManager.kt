/*
 * Wraps the Play Billing client in a process-wide singleton that sells in-app products, caches
 * their store details and server-side display info, and has each purchase checked by a cloud
 * function. bindService connects and, once setup finishes, fills both caches. getProductDetail
 * reads the caches and fetches whatever is missing. A purchase runs through getBuyObservable,
 * which opens the flow and parks an emitter that onPurchasesUpdated later completes.
 * verifyOrderObservale then stores the order locally, consumes it and asks the server to check it.
 * verifyErrorOrders resends stored orders and applies the granted counts to GameProps, with most
 * results delivered on the Android main thread.
 */
package com.evrarel.pixelworld.billing

import android.annotation.SuppressLint
import android.app.Activity
import android.util.Log
import cache.TownletCacheHolder
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ConsumeParams
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.QueryProductDetailsParams
import com.android.billingclient.api.QueryPurchasesParams
import com.evrarel.pixelworld.firebase.FunctionsClient
import com.evrarel.pixelworld.utils.EncryptUtil
import com.evrarel.pixelworld.utils.GameProps
import com.google.firebase.functions.FirebaseFunctionsException
import helper.ContextHelper
import io.reactivex.Emitter
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import okhttp3.Response
import org.json.JSONObject
import java.util.concurrent.TimeUnit

/**
 * The private constructor plus the lazy instance give one shared manager, and that manager is also
 * the listener that receives every purchase result from the billing client.
 */
class InAppBillingManager private constructor(): PurchasesUpdatedListener {
    companion object {
        private const val TAG = "IAPManager"

        /**
         * Built on the first get() call, which is also when billingClient is created with the
         * context from ContextHelper.
         */
        private val instance: InAppBillingManager by lazy { InAppBillingManager() }

        fun get(): InAppBillingManager {
            return instance
        }

        /**
         * Only the value 0 is compared in this class; it is the same value as
         * BillingClient.BillingResponseCode.OK.
         */
        const val BILLING_RESPONSE_RESULT_OK = 0
        const val BILLING_RESPONSE_RESULT_USER_CANCELED = 1
        const val BILLING_RESPONSE_RESULT_SERVICE_UNAVAILABLE = 2
        const val BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3
        const val BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE = 4
        const val BILLING_RESPONSE_RESULT_DEVELOPER_ERROR = 5
        const val BILLING_RESPONSE_RESULT_ERROR = 6
        const val BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED = 7
        const val BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED = 8

        /**
         * Every product and purchase query uses this type, so subscriptions are never returned.
         */
        const val SKU_PRODUCT_TYPE_INAPP = "inapp"
        const val SKU_ITEM_ID_LIST = "ITEM_ID_LIST"
        const val SKU_DETAILS_LIST = "DETAILS_LIST"

        const val RESPONSE_CODE = "RESPONSE_CODE"

        const val REQUEST_BUY_CODE = 1001

        const val verifyPayedUrl = "https://functions.example/verifyPayed"

        //物品id
        const val PIXEL_BUCKET = "pixel_bucket"
        const val UNLOCK_KEY = "unlock_key"
        const val PIXEL_GUN = "pixel_gun"
        const val MAGIC_BRUSH = "magic_brush"
        const val MAGIC_WAND = "magic_wand"
    }

    /**
     * Passing this class as listener routes every purchase result to onPurchasesUpdated. With
     * pending purchases enabled, a PENDING purchase can arrive, and verifyOrderObservale just
     * completes for it.
     */
    private val billingClient = BillingClient.newBuilder(ContextHelper.getContext(this))
            .setListener(this)
            .enablePendingPurchases()
            .build()


    /**
     * Store details cache: requestAllProductDetails replaces it, while getProductDetail appends to
     * it; lookups use find, so the first entry with a matching id wins.
     */
    private val mProducts = mutableListOf<ProductDetails>()
    /**
     * Server display info keyed by product id, filled by requestProductInfo.
     */
    private val mProductInfoList = mutableMapOf<String, ProductInfo>()

    /**
     * Emitter of the most recent buy Observable; a new subscription overwrites it, so only the
     * latest flow receives onPurchasesUpdated's answer.
     */
    private var currEmitter: Emitter<Purchase>? = null
    /**
     * 绑定服务
     */
    fun bindService(activity: Activity): Boolean {
        // Connection is asynchronous: the method returns true before setup finishes, whatever its
        // outcome.
        Log.e(TAG, "bindService")
        billingClient.startConnection(object: BillingClientStateListener {
            // No reconnect happens here, so after a disconnect isReady stays false and the buy and
            // verify methods return null until bindService runs again.
            override fun onBillingServiceDisconnected() {

            }
            // Runs for any result code. requestAllProductDetails then does nothing unless the
            // client is ready, while requestProductInfo does not use the billing client.
            override fun onBillingSetupFinished(billingResult: BillingResult) {
                requestAllProductDetails()
                requestProductInfo()
            }
        })
        return true
    }

    fun getBuyObservable(id: String, activity: Activity): Observable<Purchase>? {
        // Null means nothing was launched: the client is not connected, or the id is not yet in
        // mProducts, for example before the startup query has returned.
        if (!billingClient.isReady) {
            return null
        }

        val productDetail = mProducts.find {
            it.productId == id
        } ?: return null

        val params = BillingFlowParams.newBuilder()
                .setProductDetailsParamsList(listOf(BillingFlowParams.ProductDetailsParams.newBuilder().setProductDetails(productDetail).build()))
                .build()
        val responseCode = billingClient.launchBillingFlow(activity, params)
        // launchBillingFlow runs when this method is called, not on subscribe, so the purchase
        // screen opens at once. The Observable only reports the launch result, and holds the
        // emitter for onPurchasesUpdated to finish; it is subscribed on the caller's (main)
        // thread, so the emitter is in place before the flow's answer arrives there.
        val sub = Observable.create<Purchase> {
            // A rejected launch, for example code 7 for an owned item, reaches the subscriber as a
            // BillingException carrying that code.
            if (responseCode.responseCode == BILLING_RESPONSE_RESULT_OK) {
                currEmitter = it
            } else {
                it.onError(BillingException(responseCode.responseCode, responseCode.debugMessage))
            }

        }.observeOn(AndroidSchedulers.mainThread())
        return sub
    }

    /**
     * Completes through success only once both mProducts and mProductInfoList hold the id,
     * fetching only the side that is missing. A failed fetch emits "" and then completes. If
     * nothing arrives within 45 seconds, error receives the TimeoutException.
     */
    fun getProductDetail(id: String, success: (productDetails: ProductDetails, productInfo: ProductInfo) -> Unit, error: ((Any) -> Unit)? = null ): Disposable {
        mIsError = false
        val obs = Observable.create<String> { emitter ->
            var productDetails = mProducts.find { it.productId == id}
            var productInfo = mProductInfoList[id]
            if (productDetails != null && productInfo != null) {
                emitter.onComplete()
            }

            if (productDetails == null) {
                // When the client is not ready this returns without calling either lambda, so the
                // only outcome is the 45-second timeout.
                requestProductDetails(arrayListOf(id), {
                    mProducts.addAll(it)
                    productDetails = mProducts.find { it.productId == id}
                    if (productDetails != null && productInfo != null) {
                        emitter.onComplete()
                    }
                }, { error ->
                    emitter.onNext("")
                    emitter.onComplete()
                })
            }

            if (productInfo == null) {
                // If the server reply has no entry for id, productInfo stays null and nothing is
                // emitted until the timeout.
                requestProductInfo({
                    productInfo = mProductInfoList[id]
                    if (productDetails != null && productInfo != null) {
                        emitter.onComplete()
                    }
                }, { error ->
                    emitter.onNext("")
                    emitter.onComplete()
                })
            }
        }.timeout(45, TimeUnit.SECONDS)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())

        return obs.subscribe({
            // The only onNext values come from the failure paths, as "". Setting mIsError here
            // stops the completion handler from calling success.
            if (it.isNullOrEmpty()) {
                mIsError = true
                error?.invoke(NullPointerException("onNext called with null. Null values are generally not allowed in 2.x operators and sources."))
            } else {
                mIsError = false
            }
        }, {
            error?.invoke(it)
        }, {
            if (!mIsError) {
                val productDetails = mProducts.find { it.productId == id}
                val productInfo = mProductInfoList[id]
                // Reached only after both lookups have succeeded once, so both values are present.
                success(productDetails!!, productInfo!!)
            }
        })
    }

    /**
     * Asks the store for the in-app purchases the account currently holds, not consumed ones. It
     * emits the first purchase whose first product equals id, wrapped in HistoryPurchaseRes, or
     * null when there is none. The billing result code is not checked.
     */
    fun getPurchaseHistory(id: String): Observable<HistoryPurchaseRes> {
        val obs = Observable.create<HistoryPurchaseRes> {
            val query = QueryPurchasesParams.newBuilder().setProductType(SKU_PRODUCT_TYPE_INAPP).build()
            Log.e("666", "666")
            billingClient.queryPurchasesAsync(query) { result, purchases ->
                val purchase = purchases.find { it.products.firstOrNull() == id }
                it.onNext(HistoryPurchaseRes(purchase))
                it.onComplete()
            }
        }.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
        return obs
    }

    override fun onPurchasesUpdated(result: BillingResult, list: MutableList<Purchase>?) {
        currEmitter?.apply {
            // Success needs both code OK and a non-empty list, and only the first purchase is
            // passed on. A user cancel therefore reaches the subscriber as a BillingException with
            // code 1.
            if (result.responseCode == BillingClient.BillingResponseCode.OK && list?.isNotEmpty() == true) {
                onNext(list.first())
            } else {
                onError(BillingException(result.responseCode, result.debugMessage))
            }
            // After onError this call is ignored, because an RxJava emitter accepts only one
            // terminal event.
            onComplete()
        }
    }

    /**
     * 解绑
     */
    fun unbindService(activity: Activity) {
        // After this isReady is false, so the buy and verify methods return null until bindService
        // is called again.
        billingClient.endConnection()
    }

    /**
     * Keeps the Play Billing response code, so callers can tell a cancel (1) from other failures.
     */
    class BillingException(val code: Int, message: String? = null): Exception(message)

    private fun requestAllProductDetails() {
        /**
         * All five sellable ids go in one query, and its result replaces the whole cache; failures
         * are ignored and leave the old cache.
         */
        val ids = arrayListOf(MAGIC_BRUSH, MAGIC_WAND, PIXEL_BUCKET, PIXEL_GUN, UNLOCK_KEY)
        val success: (List<ProductDetails>) -> Unit = { data ->
            mProducts.clear()
            mProducts.addAll(data)
        }
        val error = { error: Throwable -> }
        requestProductDetails(ids, success, error)
    }

    /**
     * Returns without calling either callback when the client is not ready. The subscription is
     * never kept or disposed, which is why the lint check is suppressed. Callbacks run on the main
     * thread.
     */
    @SuppressLint("CheckResult")
    private fun requestProductDetails(idList: ArrayList<String>, success: (data: List<ProductDetails>) -> Unit, error: ((error: Throwable) -> Unit)? = null) {
        if (!billingClient.isReady) {
            return
        }
        val sub = Observable.create<List<ProductDetails>> {

            val queryProducts = idList.map {
                QueryProductDetailsParams.Product.newBuilder().setProductId(it).setProductType(SKU_PRODUCT_TYPE_INAPP).build()
            }

            val queryParams = QueryProductDetailsParams.newBuilder()
                    .setProductList(queryProducts)
                    .build()

            billingClient.queryProductDetailsAsync(queryParams) { billingResult, productDetailsList ->
                if (billingResult.responseCode == BILLING_RESPONSE_RESULT_OK) {
                    // Only code OK delivers the list; any other code goes to error as a
                    // BillingException.
                    it.onNext(productDetailsList)
                } else {
                    it.onError(BillingException(billingResult.responseCode, billingResult.debugMessage))
                }
                it.onComplete()
            }
        }.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe({
            success.invoke(it)
        }, {
            error?.invoke(it)
        }, {

        })
    }

    private fun requestProductInfo(success: (()-> Unit)? = null, error: ((error: Any) -> Unit)? = null) {
        Log.e(TAG, "start requestProductInfo ....")
        // Expects the function's result data to be a JSON object string, and both callbacks run
        // when the task completes.
        FunctionsClient.get().productsFunction.call().addOnCompleteListener { task ->
            if (task.isSuccessful) {
                val res = task.result?.data as String
                val jsonObject = JSONObject(res)
                val array = jsonObject.keys()
                while (array.hasNext()) {
                    val product = array.next()
                    // Each top-level key is a product id. Missing fields become "", 1 (no discount)
                    // or 0, for example
                    // {"pixel_gun":{"tag":"hot","off":0.2,"originalCount":10,"nowCount":12}}. Ids
                    // absent from a later reply keep their old entry.
                    mProductInfoList[product] = jsonObject.getJSONObject(product).run {
                        ProductInfo(optString("tag"), optDouble("off", 1.0).toFloat(), optInt("originalCount"), optInt("nowCount"))
                    }
                }
                Log.e(TAG, "requestProductInfo success")

                success?.invoke()
            } else {
                Log.e(TAG, "requestProductInfo fail:${task.exception}")
                // A failed task reports its exception to error, and mProductInfoList keeps its
                // earlier entries.
                error?.invoke(task.exception!!)
            }
        }
    }

    /**
     * Copies the HTTP status code and message out of an OkHttp Response.
     */
    class HttpException(response: Response) : RuntimeException() {
        val code: Int = response.code
        override val message: String = response.message
    }

    /**
     * Shared by every getProductDetail call: it is reset at the start of each call and read when
     * that call completes.
     */
    private var mIsError = false
    /**
     * Returns null when the client is not connected. Only PURCHASED purchases are checked; other
     * states complete without emitting. The emitted value is the server's reply string, or "" when
     * the reply data is not a string.
     */
    fun verifyOrderObservale(purchase: Purchase): Observable<String>? {
        if (!billingClient.isReady) {
            return null
        }

        return Observable.create<String> { emitter ->
            if (purchase.purchaseState == Purchase.PurchaseState.PURCHASED) {
                val orderVerify = OrderVerify()
                // The SHA-256 of the token is the key used to delete this record after the check.
                orderVerify.hash = EncryptUtil.sha256Encrypt(purchase.purchaseToken)
                orderVerify.purchaseToken = purchase.purchaseToken
                orderVerify.productId = purchase.products.first()
                // Keep the order locally until the server has checked it
                TownletCacheHolder.instance?.insertOrUpdate(orderVerify)

                val params = ConsumeParams.newBuilder()
                        .setPurchaseToken(purchase.purchaseToken)
                        .build()
                // Consuming lets the same product be bought again. It is started before the server
                // check, and its result is not awaited.
                billingClient.consumeAsync(params) { result, _ ->

                }
                FunctionsClient.get().checkOrderFunction.call(mapOf("store" to "GooglePlay", "env" to "buy",
                        "product_id" to orderVerify.productId!!, "receipt" to orderVerify.purchaseToken!!, "receipt_hash" to orderVerify.hash!!))
                        .addOnCompleteListener {
                            if (it.isSuccessful) {
                                // A confirmed order no longer needs a retry, so its local record
                                // is removed by hash.
                                TownletCacheHolder.instance?.delete(OrderVerify::class.java) { query ->
                                    query.equalTo("hash", orderVerify.hash!!)
                                }
                                val res = it.result?.data as? String
                                emitter.onNext(res ?: "")
                            } else {
                                val error = it.exception
                                // Only FirebaseFunctionsException codes decide what happens to the
                                // record. UNKNOWN and UNAUTHENTICATED, like non-Firebase
                                // exceptions, keep it for verifyErrorOrders; every other code
                                // deletes it.
                                var firebaseError = if (error is FirebaseFunctionsException) {
                                    error
                                } else {
                                    null
                                }

                                firebaseError?.let {
                                    when (firebaseError.code) {
                                        FirebaseFunctionsException.Code.UNKNOWN -> {

                                        }
                                        FirebaseFunctionsException.Code.UNAUTHENTICATED -> {

                                        }
                                        else -> {
                                            TownletCacheHolder.instance?.delete(OrderVerify::class.java) { query ->
                                                query.equalTo("hash", orderVerify.hash!!)
                                            }
                                        }
                                    }
                                }
                                emitter.onError(it.exception!!)
                            }

                            // Follows onNext on success; after onError it is ignored.
                            emitter.onComplete()
                        }
            } else {
                emitter.onComplete()
            }
        }.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
    }

    /**
     * Resends each locally stored order to checkOrderFunction and keeps the same delete rules as
     * verifyOrderObservale. Failed orders emit nothing and do not end the stream. Each successful
     * reply is applied to GameProps on the main thread.
     */
    fun verifyErrorOrders(): Disposable {
        val obs = Observable.create<String> { emitter ->
            val orders = TownletCacheHolder.instance?.query(OrderVerify::class.java)
            // Completes once every order has its reply, so each grant reaches the subscriber.
            var waiting = orders?.size ?: 0
            // An empty store, or no cache holder, completes at once.
            if (waiting == 0) emitter.onComplete()
            orders?.forEach { orderVerify ->
                Log.e(TAG, orderVerify.hash.toString())
                FunctionsClient.get().checkOrderFunction.call(mapOf("store" to "GooglePlay", "env" to "buy",
                        "product_id" to orderVerify.productId!!, "receipt" to orderVerify.purchaseToken!!, "receipt_hash" to orderVerify.hash!!))
                        .addOnCompleteListener {
                            if (it.isSuccessful) {
                                TownletCacheHolder.instance?.delete(OrderVerify::class.java) { query ->
                                    query.equalTo("hash", orderVerify.hash!!)
                                }
                                val res = it.result?.data as? String
                                emitter.onNext(res ?: "")
                            } else {
                                val error = it.exception
                                var firebaseError = if (error is FirebaseFunctionsException) {
                                    error
                                } else {
                                    null
                                }

                                firebaseError?.let {
                                    when (firebaseError.code) {
                                        FirebaseFunctionsException.Code.UNKNOWN -> {

                                        }
                                        FirebaseFunctionsException.Code.UNAUTHENTICATED -> {

                                        }
                                        else -> {
                                            TownletCacheHolder.instance?.delete(OrderVerify::class.java) { query ->
                                                query.equalTo("hash", orderVerify.hash!!)
                                            }
                                        }
                                    }
                                }
                            }
                            // Counted down on success and failure alike, so with 3 stored orders
                            // the stream completes after the third reply, whatever the results.
                            if (--waiting == 0) emitter.onComplete()
                        }
            }
        }.subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())

        return obs.subscribe({
            // A reply such as {"product_id":"pixel_bucket","count":5} becomes
            // addOrSubtractBucket(5, insertStore = false). An empty reply or an unlisted product
            // id changes nothing.
            if (!it.isNullOrEmpty()) {
                val res = JSONObject(it)
                val product = res.optString("product_id")
                val count = res.optInt("count")
                when(product) {
                    PIXEL_BUCKET -> GameProps.addOrSubtractBucket(count, insertStore = false)
                    UNLOCK_KEY -> GameProps.addOrSubtractKey(count)
                    PIXEL_GUN -> GameProps.addOrSubtractBrush(count , insertStore = false)
                    MAGIC_BRUSH -> GameProps.addOrSubtractMagicBrush(count , insertStore = false)
                    MAGIC_WAND -> GameProps.addOrSubtractWand(count , insertStore = false)
                }
            }
        }, {
            // Errors are only printed, and no grant is applied for them.
            it.printStackTrace()
        }, {

        })
    }
}
