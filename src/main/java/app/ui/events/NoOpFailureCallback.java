package app.ui.events;

import kotlin.Unit;
import kotlin.jvm.internal.Lambda;

/**
 * Stateless, so the single INSTANCE serves every caller; invoke() does nothing and always returns
 * Unit.INSTANCE.
 */
public final class NoOpFailureCallback extends Lambda<Unit> implements kotlin.jvm.functions.Function0<Unit> {
    public static final app.ui.events.NoOpFailureCallback INSTANCE = new app.ui.events.NoOpFailureCallback();

    @Override
    public Unit invoke() {
        this.doNothing();
        return Unit.INSTANCE;
    }

    public NoOpFailureCallback() {
        super(0);
    }

    public final void doNothing() {
    }
}
