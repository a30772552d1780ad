/*
 * Function0 wrapper that, when invoked, posts another no-argument action to the app's main handler
 * instead of running it in place. ModuleImages.loadImage hands it to the helper's image load
 * around the caller's failure action.
 */
package app.analytics;

import com.mivelor.zodiac.ZodiacApp;

public final class LoadFailureCallback extends kotlin.jvm.internal.Lambda<kotlin.Unit> implements kotlin.jvm.functions.Function0<kotlin.Unit> {
    public final kotlin.jvm.functions.Function0 failure;

    public final void postCallback() {
        final class InvokeFailure extends kotlin.jvm.internal.Lambda<kotlin.Unit> implements kotlin.jvm.functions.Function0<kotlin.Unit> {
            public final void notifyFailure() {
                LoadFailureCallback.this.failure.invoke();
            }

            @Override
            public kotlin.Unit invoke() {
                notifyFailure();
                return kotlin.Unit.INSTANCE;
            }

            public InvokeFailure() {
                super(0);
            }
        }
        // Each invocation queues one more run of the wrapped action.
        ZodiacApp.Companion.getMainHandler().post(new InvokeFailure()::invoke);
    }

    @Override
    public kotlin.Unit invoke() {
        postCallback();
        return kotlin.Unit.INSTANCE;
    }

    public LoadFailureCallback(kotlin.jvm.functions.Function0 failure) {
        // Arity 0 matches Function0.
        super(0);
        this.failure = failure;
    }
}
