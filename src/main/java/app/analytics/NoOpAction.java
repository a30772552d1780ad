package app.analytics;

/**
 * Failure action used when loadImage is called without one; it does nothing.
 */
public final class NoOpAction extends i.u.d.j_2 implements i.u.c.a_2<i.n> {
    public static final NoOpAction INSTANCE;

    @Override
    public Object invoke() {
        noop();
        return i.n.a;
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
