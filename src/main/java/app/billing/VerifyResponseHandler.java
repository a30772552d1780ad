/*
 * Receives the server reply to a purchase verification and moves handling to the main handler: a
 * successful request posts VerifyResultAction, which reads the verified flag, and any other status
 * posts VerifyFailureAction. Its helper and purchase fields are what those actions and the
 * acknowledge retries read.
 */
package app.billing;

import app.analytics.ApiClient;

import com.android.billingclient.api.Purchase;
import com.mivelor.zodiac.ZodiacApp;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

public final class VerifyResponseHandler extends Lambda<Unit> implements Function1<ApiClient.Response, Unit> {

    public final BillingHelper billingHelper;

    public final Purchase purchase;

    public VerifyResponseHandler(BillingHelper billingHelper, Purchase purchase) {
        super(1);
        this.billingHelper = billingHelper;
        this.purchase = purchase;
    }

    @Override
    public Unit invoke(ApiClient.Response response) {
        handle(response);
        return Unit.INSTANCE;
    }

    public final void handle(ApiClient.Response response) {

        if (response.getStatus() == ApiClient.ResultStatus.SUCC) {

            final VerifyResultAction r = new VerifyResultAction(this, response);

            ZodiacApp.Companion.getMainHandler().post(r::run);

        } else {

            ZodiacApp.Companion.getMainHandler().post(new VerifyFailureAction(this)::run);

        }

    }

}
