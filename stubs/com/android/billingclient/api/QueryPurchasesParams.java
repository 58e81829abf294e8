// Stand-in for Google Play Billing (com.android.billingclient.api, not served): a purchases query. The
// store holds in-app products only, so the product type it names picks nothing.
package com.android.billingclient.api;

public final class QueryPurchasesParams {

    private QueryPurchasesParams() {
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static final class Builder {

        private Builder() {
        }

        public Builder setProductType(String productType) {
            return this;
        }

        public QueryPurchasesParams build() {
            // Builds with no product type set; the real build throws.
            return new QueryPurchasesParams();
        }
    }
}
