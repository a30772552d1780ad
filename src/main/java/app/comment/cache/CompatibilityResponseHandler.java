/*
 * Turns an ApiClient response into a call to one of two callbacks, both delivered through the
 * app's main handler. A SUCC status has its content parsed by Gson into a Compatible, which is
 * passed to onSuccess. Any other status calls onFailure and, when the device is online, logs a
 * system error. CompatibilityService passes an instance of this class to the API client's get call
 * as that request's result callback.
 */
package app.comment.cache;

import app.analytics.AnalyticsLogger;
import app.analytics.ApiClient;
import app.analytics.AppHelper;

import com.google.gson.Gson;
import com.mivelor.zodiac.ZodiacApp;
import com.mivelor.zodiac.model.feature.Compatible;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

public final class CompatibilityResponseHandler extends Lambda<Unit> implements Function1<ApiClient.Response, Unit> {
    public final Function1<? super Compatible, Unit> onSuccess;
    public final Function0<Unit> onFailure;

    public CompatibilityResponseHandler(Function1<? super Compatible, Unit> onSuccess, Function0<Unit> onFailure) {
        // Arity 1 tells the Kotlin Lambda base that this function takes one argument, the
        // response.
        super(1);
        this.onSuccess = onSuccess;
        this.onFailure = onFailure;
    }

    @Override
    public Unit invoke(ApiClient.Response response) {
        handleResponse(response);
        return Unit.INSTANCE;
    }

    public final void handleResponse(ApiClient.Response response) {
        // Only SUCC counts as success; every other status goes down the failure path.
        if (response.getStatus() == ApiClient.ResultStatus.SUCC) {
            Gson gson = new Gson();
            // Parsing runs on whatever thread delivered the response, before posting; only the
            // callback itself is moved to the handler's thread.
            final Compatible compatible = gson.fromJson(response.getContent(), Compatible.class);
            ZodiacApp.Companion.getMainHandler().post(new Function0<Unit>() {
                @Override
                public final Unit invoke() {
                    onSuccess.invoke(compatible);
                    return Unit.INSTANCE;
                }
            }::invoke);
        } else {
            ZodiacApp.Companion.getMainHandler().post(new Function0<Unit>() {
                @Override
                public final Unit invoke() {
                    onFailure.invoke();
                    return Unit.INSTANCE;
                }
            }::invoke);
            // Only report the failure when the device has a connection
            if (AppHelper.instance.isOnline()) {
                // Offline failures are still passed to onFailure but are left out of the error
                // log.
                AnalyticsLogger.INSTANCE.logSysError("load_compatible");
            }
        }
    }
}
