/*
 * Acknowledges the purchase held by a VerifyResultAction's handler on that handler's helper;
 * VerifyResultAction schedules it one second after a wish purchase fails server verification.
 */
package app.billing;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

public final class RetryFailedAction extends Lambda<Unit> implements Function0<Unit> {

    public final VerifyResultAction action;

    public RetryFailedAction(VerifyResultAction action) {
        super(0);
        this.action = action;
    }

    public final void run() {
        BillingHelper.acknowledgeOf(action.handler.billingHelper, action.handler.purchase);
    }

    @Override
    public Unit invoke() {
        run();
        return Unit.INSTANCE;
    }

}
