// Stand-in for Play Billing 2.x (not served): product details (key read: productId). Only a test
// builds one, to put it on sale through BillingClient.Stub.setSkuDetails.
package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

public class SkuDetails {
    private final String originalJson;
    private final JSONObject parsed;

    public SkuDetails(String jsonSkuDetails) throws JSONException {
        this.originalJson = jsonSkuDetails;
        this.parsed = new JSONObject(jsonSkuDetails);
    }

    public String getOriginalJson() {
        return originalJson;
    }

    public String getSku() {
        return parsed.optString("productId");
    }
}
