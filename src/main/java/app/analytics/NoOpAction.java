/*
 * Shared do-nothing Function0 for places that require a callback but want no reaction, such as
 * loadImage's default failure action.
 */
package app.analytics;

public final class NoOpAction extends kotlin.jvm.internal.Lambda<kotlin.Unit> implements kotlin.jvm.functions.Function0<kotlin.Unit> {
    public static final NoOpAction INSTANCE;

    @Override
    public kotlin.Unit invoke() {
        noop();
        return kotlin.Unit.INSTANCE;
    }

    public NoOpAction() {
        super(0);
    }

    public final void noop() {
    }

    static {
        INSTANCE = new NoOpAction();
    }
}
