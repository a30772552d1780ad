// Stand-in for Play Billing 2.x (not served): a purchase, read from its JSON with org.json.
// Only a test builds one (new Purchase(json, signature)); the stand-in BillingClient never does.
package com.android.billingclient.api;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class Purchase {

    public @interface PurchaseState {
        int UNSPECIFIED_STATE = 0;
        int PURCHASED = 1;
        int PENDING = 2;
    }

    public static class PurchasesResult {
        private final BillingResult billingResult;
        private final List<Purchase> purchasesList;

        PurchasesResult(BillingResult billingResult, List<Purchase> purchasesList) {
            this.billingResult = billingResult;
            this.purchasesList = purchasesList;
        }

        public int getResponseCode() {
            return billingResult.getResponseCode();
        }

        public BillingResult getBillingResult() {
            return billingResult;
        }

        public List<Purchase> getPurchasesList() {
            return purchasesList;
        }
    }

    // Only the two strings are kept as fields, so Gson can store a Purchase and read it back.
    private final String originalJson;
    private final String signature;
    private transient JSONObject parsed;

    /**
     * Keys read: productId, orderId, purchaseToken (or token), purchaseTime, purchaseState
     * (0 = purchased, 4 = pending; purchased when absent) and acknowledged (false when absent).
     */
    public Purchase(String jsonPurchaseInfo, String signature) throws JSONException {
        this.originalJson = jsonPurchaseInfo;
        this.signature = signature;
        this.parsed = new JSONObject(jsonPurchaseInfo);
    }

    /**
     * Parsed is transient, so a Purchase that Gson has read back starts with it null, and the
     * first getter parses originalJson again. JSON that does not parse then throws
     * IllegalStateException here. The library's Purchase parses only in its constructor, so it
     * never throws at this point.
     */
    private JSONObject json() {
        if (parsed == null) {
            try {
                parsed = new JSONObject(originalJson);
            } catch (JSONException e) {
                throw new IllegalStateException("purchase JSON does not parse", e);
            }
        }
        return parsed;
    }

    public String getOriginalJson() {
        return originalJson;
    }

    public String getSignature() {
        return signature;
    }

    public String getSku() {
        return json().optString("productId");
    }

    public String getOrderId() {
        return json().optString("orderId");
    }

    public String getPurchaseToken() {
        JSONObject j = json();
        return j.optString("token", j.optString("purchaseToken"));
    }

    public long getPurchaseTime() {
        return json().optLong("purchaseTime");
    }

    public int getPurchaseState() {
        switch (json().optInt("purchaseState", 0)) {
            case 0:
                return PurchaseState.PURCHASED;
            case 4:
                return PurchaseState.PENDING;
            default:
                return PurchaseState.UNSPECIFIED_STATE;
        }
    }

    public boolean isAcknowledged() {
        return json().optBoolean("acknowledged", false);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Purchase && originalJson.equals(((Purchase) o).originalJson);
    }

    @Override
    public int hashCode() {
        return originalJson.hashCode();
    }

    @Override
    public String toString() {
        return "Purchase. Json: " + originalJson;
    }
}
