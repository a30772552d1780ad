/*
 * Tells the helper's listener, if any, that the purchase failed and logs verify_failure.
 * VerifyResponseHandler posts it to the main handler when the verify request itself does not
 * succeed; unlike a negative verification, no acknowledgement follows.
 */
package app.billing;

import app.analytics.AnalyticsLogger;

import kotlin.TuplesKt;
import kotlin.Unit;
import kotlin.collections.MapsKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

public final class VerifyFailureAction extends Lambda<Unit> implements Function0<Unit> {

    public final VerifyResponseHandler handler;

    public VerifyFailureAction(VerifyResponseHandler handler) {
        super(0);
        this.handler = handler;
    }

    public final void run() {

        final PurchaseListener listener = BillingHelper.access$getListener$p(handler.billingHelper);

        if (listener != null)
            listener.onPurchaseFailed(handler.purchase);

        AnalyticsLogger.logEventMap("cta_billing", MapsKt.mapOf(TuplesKt.to("action", "verify_failure")));

    }

    @Override
    public Unit invoke() {
        run();
        return Unit.INSTANCE;
    }

}
