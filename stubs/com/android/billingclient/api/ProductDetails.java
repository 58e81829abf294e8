// Stand-in for Google Play Billing (com.android.billingclient.api, not served): a product the store
// lists, every one at the same one-time price.
package com.android.billingclient.api;

public final class ProductDetails {
    static final String FORMATTED_PRICE = "$0.99";
    static final long PRICE_AMOUNT_MICROS = 990_000L;
    static final String PRICE_CURRENCY_CODE = "USD";

    private final String productId;
    private final OneTimePurchaseOfferDetails oneTimePurchaseOfferDetails = new OneTimePurchaseOfferDetails();

    ProductDetails(String productId) {
        this.productId = productId;
    }

    public String getProductId() {
        return productId;
    }

    /**
     * Never null here, and the same fixed price for every product; the real class gives null for
     * subscriptions.
     */
    public OneTimePurchaseOfferDetails getOneTimePurchaseOfferDetails() {
        return oneTimePurchaseOfferDetails;
    }

    public static final class OneTimePurchaseOfferDetails {
        private OneTimePurchaseOfferDetails() {
        }

        public String getFormattedPrice() {
            return FORMATTED_PRICE;
        }

        public long getPriceAmountMicros() {
            return PRICE_AMOUNT_MICROS;
        }

        public String getPriceCurrencyCode() {
            return PRICE_CURRENCY_CODE;
        }
    }
}
