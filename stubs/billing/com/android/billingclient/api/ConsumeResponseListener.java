// Stand-in for Play Billing 2.x (not served): hears the end of a consumption.
package com.android.billingclient.api;

public interface ConsumeResponseListener {
    void onConsumeResponse(BillingResult billingResult, String purchaseToken);
}
