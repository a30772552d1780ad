package app.palm;

import i.Unit;
import i.u.c.Function0;
import i.u.d.Lambda;

/**
 * Shared no-op completion, used when popup is called without a callback.
 */
public final class PopupDefaultAction extends Lambda implements Function0<Unit> {
    public static final PopupDefaultAction INSTANCE = new PopupDefaultAction();

    public PopupDefaultAction() {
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
