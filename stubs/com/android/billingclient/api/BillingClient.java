// Stand-in for Google Play Billing (com.android.billingclient.api, not served): connects and lists
// the products asked for, but answers unpaid; only a test's own call puts a purchase in.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Answers come on the main thread, as the real client's do. A billing flow never sells: the user
 * cancels it, or the product is already owned.
 */
public class BillingClient {
    /**
     * The purchases the store holds for this user. Only tests add to it; main code never does.
     * Consuming a purchase removes it.
     */
    public static final List<Purchase> testPurchases = new CopyOnWriteArrayList<>();

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final PurchasesUpdatedListener purchasesUpdatedListener;
    private volatile boolean ready;

    private BillingClient(PurchasesUpdatedListener purchasesUpdatedListener) {
        this.purchasesUpdatedListener = purchasesUpdatedListener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public boolean isReady() {
        return ready;
    }

    /**
     * Always connects at once and never calls onBillingServiceDisconnected, unlike the real
     * client, which binds to the Play Store service and can lose it.
     */
    public void startConnection(BillingClientStateListener listener) {
        mainHandler.post(() -> {
            ready = true;
            listener.onBillingSetupFinished(ok());
        });
    }

    public void endConnection() {
        ready = false;
    }

    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        if (!ready) {
            return disconnected();
        }
        if (owned(params.productId()) != null) {
            return new BillingResult(BillingResponseCode.ITEM_ALREADY_OWNED, "Item is already owned.");
        }
        // The purchase screen shows, and the user closes it a moment later.
        mainHandler.postDelayed(() -> purchasesUpdatedListener.onPurchasesUpdated(
                new BillingResult(BillingResponseCode.USER_CANCELED, "User canceled."), null), 100);
        return ok();
    }

    /**
     * Every requested id gets details here, unlike the real client, which returns only products
     * set up for the app.
     */
    public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener listener) {
        mainHandler.post(() -> {
            if (!ready) {
                listener.onProductDetailsResponse(disconnected(), Collections.emptyList());
                return;
            }
            List<ProductDetails> details = new ArrayList<>();
            for (QueryProductDetailsParams.Product product : params.productList) {
                details.add(new ProductDetails(product.productId));
            }
            listener.onProductDetailsResponse(ok(), details);
        });
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener listener) {
        mainHandler.post(() -> {
            if (!ready) {
                listener.onSkuDetailsResponse(disconnected(), null);
                return;
            }
            List<SkuDetails> details = new ArrayList<>();
            for (String sku : params.skusList) {
                details.add(new SkuDetails(sku));
            }
            listener.onSkuDetailsResponse(ok(), details);
        });
    }

    public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener listener) {
        mainHandler.post(() -> {
            if (!ready) {
                listener.onQueryPurchasesResponse(disconnected(), Collections.emptyList());
                return;
            }
            listener.onQueryPurchasesResponse(ok(), new ArrayList<>(testPurchases));
        });
    }

    /**
     * A consumed purchase leaves testPurchases and so drops out of history too, whereas the real
     * history still lists the latest purchase of a consumed product.
     */
    public void queryPurchaseHistoryAsync(String skuType, PurchaseHistoryResponseListener listener) {
        mainHandler.post(() -> {
            if (!ready) {
                listener.onPurchaseHistoryResponse(disconnected(), null);
                return;
            }
            List<PurchaseHistoryRecord> records = new ArrayList<>();
            for (Purchase purchase : testPurchases) {
                records.add(purchase.toHistoryRecord());
            }
            listener.onPurchaseHistoryResponse(ok(), records);
        });
    }

    public void consumeAsync(ConsumeParams params, ConsumeResponseListener listener) {
        mainHandler.post(() -> {
            BillingResult result = disconnected();
            if (ready) {
                Purchase purchase = withToken(params.purchaseToken);
                result = purchase != null && testPurchases.remove(purchase) ? ok() : notOwned();
            }
            listener.onConsumeResponse(result, params.purchaseToken);
        });
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener listener) {
        mainHandler.post(() -> {
            BillingResult result = disconnected();
            if (ready) {
                Purchase purchase = withToken(params.purchaseToken);
                int index = testPurchases.indexOf(purchase);
                if (index >= 0) {
                    testPurchases.set(index, purchase.acknowledged());
                }
                result = index >= 0 ? ok() : notOwned();
            }
            listener.onAcknowledgePurchaseResponse(result);
        });
    }

    private static Purchase owned(String productId) {
        for (Purchase purchase : testPurchases) {
            if (purchase.getProducts().contains(productId)) {
                return purchase;
            }
        }
        return null;
    }

    private static Purchase withToken(String purchaseToken) {
        for (Purchase purchase : testPurchases) {
            if (purchase.getPurchaseToken().equals(purchaseToken)) {
                return purchase;
            }
        }
        return null;
    }

    private static BillingResult ok() {
        return new BillingResult(BillingResponseCode.OK, "");
    }

    private static BillingResult notOwned() {
        return new BillingResult(BillingResponseCode.ITEM_NOT_OWNED, "Item is not owned by the user.");
    }

    private static BillingResult disconnected() {
        return new BillingResult(BillingResponseCode.SERVICE_DISCONNECTED, "Service connection is disconnected.");
    }

    public interface BillingResponseCode {
        int SERVICE_DISCONNECTED = -1;
        int OK = 0;
        int USER_CANCELED = 1;
        int ITEM_ALREADY_OWNED = 7;
        int ITEM_NOT_OWNED = 8;
    }

    public interface SkuType {
        String INAPP = "inapp";
    }

    public static final class Builder {
        private PurchasesUpdatedListener listener;

        private Builder() {
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        /** No purchase here is ever pending. */
        public Builder enablePendingPurchases() {
            return this;
        }

        /**
         * A missing listener or enablePendingPurchases call is accepted here; the real build
         * throws IllegalArgumentException.
         */
        public BillingClient build() {
            return new BillingClient(listener);
        }
    }
}
