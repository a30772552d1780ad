/*
 * Starts the server verification of one purchase on the helper that owns the given update
 * listener; PurchaseUpdateListener schedules it one second after a purchase reaches the purchased
 * state, and the reply goes to VerifyResponseHandler.
 */
package app.billing;

import com.android.billingclient.api.Purchase;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

public final class RetryVerify extends Lambda<Unit> implements Function0<Unit> {

    public final Purchase purchase;

    public final BillingHelper.PurchaseUpdateListener listener;

    public RetryVerify(Purchase purchase, BillingHelper.PurchaseUpdateListener listener) {
        super(0);
        this.purchase = purchase;
        this.listener = listener;
    }

    public final void run() {
        listener.getBillingHelper().verifyPurchase(purchase);
    }

    @Override
    public Unit invoke() {
        run();
        return Unit.INSTANCE;
    }

}
