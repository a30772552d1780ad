package app.palm;

import i.Unit;
import i.u.c.Function0;
import i.u.d.Lambda;

/**
 * Shared no-op completion, used when fadeOut is called without a callback.
 */
public final class FadeOutDefaultAction extends Lambda implements Function0<Unit> {
    public static final FadeOutDefaultAction INSTANCE = new FadeOutDefaultAction();

    public FadeOutDefaultAction() {
        super(0);
    }

    public final void doNothing() {
    }

    @Override
    public Unit invoke() {
        doNothing();
        return Unit.a;
    }
}
