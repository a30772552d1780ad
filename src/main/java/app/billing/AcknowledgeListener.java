/*
 * Routes the store's answer to an acknowledge request: response code 0 (OK) runs the success
 * action and any other code runs the failure action. BillingHelper.acknowledge builds it with both
 * actions bound to the same helper and purchase.
 */
package app.billing;

import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingResult;

import org.jetbrains.annotations.NotNull;

public final class AcknowledgeListener implements AcknowledgePurchaseResponseListener {

    public final AcknowledgeSuccess successAction;

    public final AcknowledgeFailure failureAction;

    public AcknowledgeListener(AcknowledgeSuccess successAction, AcknowledgeFailure failureAction) {
        this.successAction = successAction;
        this.failureAction = failureAction;
    }

    @Override
    public final void onAcknowledgePurchaseResponse(@NotNull BillingResult result) {

        if (result.getResponseCode() == 0) {
            successAction.run();
        } else {
            failureAction.run();
        }

    }

}
