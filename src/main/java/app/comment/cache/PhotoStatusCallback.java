/*
 * Handles the response to a photo status request for one photo key. On SUCC it parses a Status,
 * stores its counter under the key in the ApiClient counter registry and posts the Status to the
 * callback on the main handler. On any other status the callback is never called.
 */
package app.comment.cache;

import app.analytics.AnalyticsLogger;
import app.analytics.AppHelper;
import app.analytics.ApiClient.Response;
import app.analytics.ApiClient.ResultStatus;

import com.google.gson.Gson;
import com.mivelor.zodiac.ZodiacApp;
import com.mivelor.zodiac.model.trend.Status;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

public final class PhotoStatusCallback extends Lambda<Unit> implements Function1<Response, Unit> {

        @Override
        public Unit invoke(Response response) {
            handleResponse(response);
            return Unit.INSTANCE;
        }

        public void handleResponse(Response response) {
            Intrinsics.checkNotNullParameter(response, "response");

            // On failure it only logs a system error, and only while the device is online.
            if (response.getStatus() == ResultStatus.SUCC) {
                final Status status = new Gson().fromJson(response.getContent(), Status.class);
                ZodiacApp.Companion.getApiClient().getCounters().putCounter(key, status.getCounter());

                final class StatusSuccess extends Lambda<Unit> implements Function0<Unit> {
                    public StatusSuccess() {
                        super(0);
                    }

                    @Override
                    public Unit invoke() {
                        run();
                        return Unit.INSTANCE;
                    }

                    public void run() {
                        callback.invoke(status);
                    }
                }
                ZodiacApp.Companion.getMainHandler().post(new StatusSuccess()::run);

            } else {
                if (AppHelper.instance.isOnline()) {
                    AnalyticsLogger.INSTANCE.logSysError("load_photo_status");
                }
            }
        }

        /**
         * super(1) is the arity, for one response argument. The key and callback are kept for use
         * in handleResponse.
         */
        public PhotoStatusCallback(String key, Function1 callback) {
            super(1);
            this.key = key;
            this.callback = callback;
        }

        public final String key;
        public final Function1 callback;
    }
