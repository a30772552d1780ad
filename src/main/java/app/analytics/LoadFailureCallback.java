package app.analytics;

import com.mivelor.zodiac.ZodiacApp;

/**
 * Wraps a failure action so that the action itself always runs on the main thread, whichever
 * thread invokes this. The wrapper returns before the action runs.
 */
public final class LoadFailureCallback extends i.u.d.j_2 implements i.u.c.a_2<i.n> {
    public final i.u.c.a_2 failure;

    public final void postCallback() {
        final class InvokeFailure extends i.u.d.j_2 implements i.u.c.a_2<i.n> {
            public final void notifyFailure() {
                LoadFailureCallback.this.failure.invoke();
            }

            @Override
            public Object invoke() {
                notifyFailure();
                return i.n.a;
            }

            public InvokeFailure() {
                super(0);
            }
        }
        ZodiacApp.Companion.getMainThread().post(new InvokeFailure());
    }

    @Override
    public Object invoke() {
        postCallback();
        return i.n.a;
    }

    public LoadFailureCallback(i.u.c.a_2 failure) {
        super(0);
        this.failure = failure;
    }
}
