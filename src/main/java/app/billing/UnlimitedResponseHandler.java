/*
 * Handles the server reply to an unlimited-access request for one period. A successful reply is
 * parsed with Gson into an UnlimitedAccess, checked to carry the requested period, cached under
 * that period and posted to the callback as (true, item) on the main handler; every other outcome
 * runs the fallback, which posts (false, null).
 */
package app.billing;

import app.analytics.AnalyticsLogger;
import app.analytics.ApiClient;
import app.model.Recurrence;

import com.google.gson.Gson;
import com.mivelor.zodiac.ZodiacApp;
import com.mivelor.zodiac.model.billing.UnlimitedAccess;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Lambda;

import org.jetbrains.annotations.NotNull;

public final class UnlimitedResponseHandler extends Lambda<Unit> implements Function1<ApiClient.Response, Unit> {

    public final Recurrence period;

    public final Function2 callback;

    public final UnlimitedFallback fallback;

    public UnlimitedResponseHandler(Recurrence period, Function2 callback, UnlimitedFallback fallback) {
        super(1);
        this.period = period;
        this.callback = callback;
        this.fallback = fallback;
    }

    @Override
    public Unit invoke(ApiClient.Response response) {
        handle(response);
        return Unit.INSTANCE;
    }

    public final void handle(@NotNull ApiClient.Response response) {

        if (response.getStatus() == ApiClient.ResultStatus.SUCC) {

            try {

                final UnlimitedAccess responseObject = new Gson().fromJson(response.getContent(), UnlimitedAccess.class);

                // A null parse result runs the fallback without logging anything.
                if (responseObject != null) {

                    // A reply for another period, for example YEARLY to a MONTHLY request, throws
                    // inside the try, so the catch runs the fallback and logs the error, and
                    // nothing is cached.
                    if (responseObject.getPeriod() != period) {
                        throw new RuntimeException("the loaded " + period + " item contains incorrect period: "
                                + responseObject.getPeriod());
                    }

                    // Cached before posting, so a later loadUnlimitedAccess with useCache gets
                    // this item without a request.
                    BillingCache.INSTANCE.saveUnlimitedAccess(period, responseObject);

                    class SuccessCallback extends Lambda<Unit> implements Function0<Unit> {

                        public SuccessCallback() {
                            super(0);
                        }

                        public final void run() {
                            callback.invoke(true, responseObject);
                        }

                        @Override
                        public Unit invoke() {
                            this.run();
                            return Unit.INSTANCE;
                        }

                    }

                    ZodiacApp.Companion.getMainHandler().post(new SuccessCallback()::run);

                } else {

                    fallback.run();

                }

            } catch (Exception e) {

                fallback.run();

                AnalyticsLogger.logThrowable(e);

            }

        } else {

            fallback.run();

        }

    }

}
