package app.analytics;

import com.mivelor.zodiac.ZodiacApp;

/**
 * Listener for remote gif loads in loadImage. On a load error it posts the caller's failure action
 * to the main thread, whichever thread reported the error. Both methods return false.
 */
public final class ImageLoadListener implements c.e.a.t.g_2<c.e.a.p.q.h.c_2> {
    public final kotlin.jvm.functions.Function0 failure;

    public ImageLoadListener(kotlin.jvm.functions.Function0 failure) {
        this.failure = failure;
    }

    @Override
    public boolean d(c.e.a.p.o.q exception, Object model, c.e.a.t.l.h_2<c.e.a.p.q.h.c_2> target, boolean isFirstResource) {
        final class InvokeFailure extends kotlin.jvm.internal.Lambda implements kotlin.jvm.functions.Function0<kotlin.Unit> {
            public final void notifyFailure() {
                ImageLoadListener.this.failure.invoke();
            }

            @Override
            public Object invoke() {
                notifyFailure();
                return kotlin.Unit.INSTANCE;
            }

            public InvokeFailure() {
                super(0);
            }
        }
        ZodiacApp.Companion.getMainThread().post(new InvokeFailure());
        return false;
    }

    @Override
    public boolean g(c.e.a.p.q.h.c_2 resource, Object model, c.e.a.t.l.h_2<c.e.a.p.q.h.c_2> target, c.e.a.p.a_2 dataSource, boolean isFirstResource) {
        return false;
    }
}
