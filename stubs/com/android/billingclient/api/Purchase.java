// Stand-in for Google Play Billing (com.android.billingclient.api, not served): a purchase, read
// from the purchase JSON as the real class does. Only a test makes one (see BillingClient).
package com.android.billingclient.api;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class Purchase {
    private final String originalJson;
    private final String signature;
    private final JSONObject parsedJson;

    /** The JSON names productId (or productIds), purchaseToken, acknowledged. */
    public Purchase(String jsonPurchaseInfo, String signature) throws JSONException {
        this.originalJson = jsonPurchaseInfo;
        this.signature = signature;
        this.parsedJson = new JSONObject(jsonPurchaseInfo);
    }

    public List<String> getProducts() {
        return products(parsedJson);
    }

    public String getPurchaseToken() {
        return parsedJson.optString("token", parsedJson.optString("purchaseToken"));
    }

    /** A test's purchase is paid for: none is pending. */
    public int getPurchaseState() {
        // The JSON's purchaseState is never read here; the real class reads it and can report a
        // pending purchase.
        return PurchaseState.PURCHASED;
    }

    public boolean isAcknowledged() {
        return parsedJson.optBoolean("acknowledged", true);
    }

    /** The same purchase as the store reports it once acknowledged. */
    Purchase acknowledged() {
        try {
            return new Purchase(new JSONObject(originalJson).put("acknowledged", true).toString(), signature);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    PurchaseHistoryRecord toHistoryRecord() {
        try {
            return new PurchaseHistoryRecord(originalJson, signature);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    static List<String> products(JSONObject json) {
        List<String> products = new ArrayList<>();
        JSONArray ids = json.optJSONArray("productIds");
        if (ids != null) {
            for (int i = 0; i < ids.length(); i++) {
                products.add(ids.optString(i));
            }
        } else if (json.has("productId")) {
            products.add(json.optString("productId"));
        }
        return products;
    }

    @Override
    public String toString() {
        return "Purchase. Json: " + originalJson;
    }

    public interface PurchaseState {
        int PURCHASED = 1;
    }
}
