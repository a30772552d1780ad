/*
 * Reports a failed acknowledgement of one purchase: it tells the helper's purchase listener, when
 * one is set, about the error and logs an acknowledge_failure billing event. AcknowledgeListener
 * runs it when the store answers an acknowledge request with a non-zero response code.
 */
package app.billing;

import app.analytics.AnalyticsLogger;

import com.android.billingclient.api.Purchase;

import kotlin.TuplesKt;
import kotlin.Unit;
import kotlin.collections.MapsKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

public final class AcknowledgeFailure extends Lambda<Unit> implements Function0<Unit> {

    public final BillingHelper billingHelper;

    public final Purchase purchase;

    public AcknowledgeFailure(BillingHelper billingHelper, Purchase purchase) {
        super(0);
        this.billingHelper = billingHelper;
        this.purchase = purchase;
    }

    public final void run() {

        // Read through the helper's static accessor; it is null for helpers built by the
        // companion, which pass no listener, and then only the event is logged.
        final PurchaseListener listener = BillingHelper.access$getListener$p(billingHelper);
        if (listener != null)
            listener.onPurchaseError(purchase);

        AnalyticsLogger.logEventMap("cta_billing", MapsKt.mapOf(TuplesKt.to("action", "acknowledge_failure")));

    }

    @Override
    public Unit invoke() {
        run();
        return Unit.INSTANCE;
    }

}
