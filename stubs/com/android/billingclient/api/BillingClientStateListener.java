// Stand-in for Google Play Billing (com.android.billingclient.api, not served): the listener
// interface of the same name.
package com.android.billingclient.api;

public interface BillingClientStateListener {
    void onBillingSetupFinished(BillingResult billingResult);

    void onBillingServiceDisconnected();
}
