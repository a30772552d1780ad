/*
 * Turns the API response to a report submission into a true or false result for the caller's
 * complete callback. Status SUCC gives true, and every other status gives false. Either way the
 * call is posted to the app's main handler, so complete runs there and not on the thread that
 * delivered the response. The two inner classes exist only to carry that single call.
 */
package app.comment.cache;

import app.analytics.ApiClient;

import com.mivelor.zodiac.ZodiacApp;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

public final class ReportCallback extends Lambda<Unit> implements Function1<ApiClient.Response, Unit> {
    public ReportCallback(Function1 complete) {
        super(1);
        this.complete = complete;
    }

    public final void onResponse(ApiClient.Response response) {
        Intrinsics.checkParameterIsNotNull(response, "response");
        if (response.getStatus() == ApiClient.ResultStatus.SUCC) {
            ZodiacApp.Companion.getMainHandler().post(new SuccessNotifier()::notifySuccess);
        } else {
            ZodiacApp.Companion.getMainHandler().post(new FailureNotifier()::notifyFailure);
        }
    }

    /**
     * Entry point reached through the Function1 interface when ReportSubmitter hands this object
     * to the API client; it only forwards to onResponse.
     */
    @Override
    public Unit invoke(ApiClient.Response o) {
        onResponse(o);
        return Unit.INSTANCE;
    }

    /**
     * The callback passed in by ReportSubmitter, invoked with a Boolean once for each response
     * handled.
     */
    public final Function1 complete;

    final class SuccessNotifier extends Lambda<Unit> implements Function0<Unit> {
        SuccessNotifier() {
            super(0);
        }

        public final void notifySuccess() {
            complete.invoke(true);
        }

        @Override
        public Unit invoke() {
            notifySuccess();
            return Unit.INSTANCE;
        }
    }

    final class FailureNotifier extends Lambda<Unit> implements Function0<Unit> {
        FailureNotifier() {
            super(0);
        }

        public final void notifyFailure() {
            complete.invoke(false);
        }

        @Override
        public Unit invoke() {
            notifyFailure();
            return Unit.INSTANCE;
        }
    }
}
