// Stand-in for Google Play Billing (com.android.billingclient.api, not served): a sku the store
// lists, at the same price as every product.
package com.android.billingclient.api;

public final class SkuDetails {
    final String sku;

    SkuDetails(String sku) {
        this.sku = sku;
    }

    public String getPrice() {
        return ProductDetails.FORMATTED_PRICE;
    }
}
