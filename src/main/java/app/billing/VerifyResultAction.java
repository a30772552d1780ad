/*
 * Acts on a successful verify reply by reading its verified flag. When true, the listener is
 * notified, the purchase is acknowledged one second later and verify_success is logged; when
 * false, the listener learns of the failure, a wish purchase is still acknowledged one second
 * later, and verify_failure is logged.
 */
package app.billing;

import app.analytics.AnalyticsLogger;
import app.analytics.ApiClient;
import app.analytics.AppHelper;

import kotlin.TuplesKt;
import kotlin.Unit;
import kotlin.collections.MapsKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

import org.json.JSONObject;

public final class VerifyResultAction extends Lambda<Unit> implements Function0<Unit> {

    public final VerifyResponseHandler handler;

    public final ApiClient.Response response;

    public VerifyResultAction(VerifyResponseHandler handler, ApiClient.Response response) {
        super(0);
        this.handler = handler;
        this.response = response;
    }

    public final void run() {

        try {

            final JSONObject responseObject = new JSONObject(response.getContent());

            // getBoolean throws when the key is missing or not a boolean, and so does a body that
            // is not JSON; the catch only logs, so no listener call or acknowledgement happens
            // then.
            if (responseObject.getBoolean("verified")) {

                final PurchaseListener listener = BillingHelper.access$getListener$p(handler.billingHelper);

                if (listener != null)
                    listener.onBillingDisconnected();

                AppHelper.instance.runDelayed(1000L, new RetryPurchaseAction(this));

                AnalyticsLogger.logEventMap("cta_billing", MapsKt.mapOf(TuplesKt.to("action", "verify_success")));

            } else {

                final PurchaseListener listener = BillingHelper.access$getListener$p(handler.billingHelper);

                if (listener != null)
                    listener.onPurchaseFailed(handler.purchase);

                // Only WISH helpers acknowledge after a failed verification; subscription and
                // unlimited-access purchases stay unacknowledged here.
                if (BillingHelper.access$getProduct$p(handler.billingHelper) == BillingHelper.ProductType.WISH) {

                    AppHelper.instance.runDelayed(1000L, new RetryFailedAction(this));

                }

                AnalyticsLogger.logEventMap("cta_billing", MapsKt.mapOf(TuplesKt.to("action", "verify_failure")));

            }

        } catch (Exception e) {

            AnalyticsLogger.logThrowable(e);

        }

    }

    @Override
    public Unit invoke() {
        run();
        return Unit.INSTANCE;
    }

}
