package app.ui.events;

import i.n;
import i.u.d.j_2;

/**
 * Stateless, so the single INSTANCE serves every caller; invoke() does nothing and always returns
 * n.a.
 */
public final class NoOpCancelCallback extends j_2 implements i.u.c.a_2<n> {
    public static final app.ui.events.NoOpCancelCallback INSTANCE = new app.ui.events.NoOpCancelCallback();

    @Override
    public Object invoke() {
        this.doNothing();
        return n.a;
    }

    public NoOpCancelCallback() {
        super(0);
    }

    public final void doNothing() {
    }
}
