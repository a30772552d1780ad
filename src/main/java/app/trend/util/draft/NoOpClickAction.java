package app.trend.util.draft;

import i.Unit;
import i.u.c.Function0;
import i.u.d.Lambda;

/**
 * Shared do-nothing click callback, used as a default so callers never invoke a null function.
 */
public final class NoOpClickAction extends Lambda implements Function0<Unit> {

    public static final NoOpClickAction INSTANCE = new NoOpClickAction();

    @Override
    public Unit invoke() {
        noOp();
        return Unit.a;
    }

    public NoOpClickAction() {
        super(0);
    }

    public final void noOp() {
    }

}
