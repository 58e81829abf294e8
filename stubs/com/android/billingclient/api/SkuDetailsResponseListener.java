// Stand-in for Google Play Billing (com.android.billingclient.api, not served): the listener
// interface of the same name.
package com.android.billingclient.api;

import java.util.List;

public interface SkuDetailsResponseListener {
    void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList);
}
