/*
 * Logs the outcome of consuming a purchase: consume_success for response code 0, consume_failure
 * for any other code, ignoring the returned purchase token. One shared stateless INSTANCE serves
 * every BillingHelper.consume call, and nothing is reported to a purchase listener.
 */
package app.billing;

import app.analytics.AnalyticsLogger;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeResponseListener;

import kotlin.TuplesKt;
import kotlin.collections.MapsKt;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class ConsumeListener implements ConsumeResponseListener {

    public ConsumeListener() {
    }

    public static final ConsumeListener INSTANCE = new ConsumeListener();

    @Override
    public final void onConsumeResponse(@NotNull BillingResult result, @Nullable String s) {

        if (result.getResponseCode() == 0) {
            AnalyticsLogger.logEventMap("cta_billing", MapsKt.mapOf(TuplesKt.to("action", "consume_success")));
        } else {
            AnalyticsLogger.logEventMap("cta_billing", MapsKt.mapOf(TuplesKt.to("action", "consume_failure")));
        }

    }

}
