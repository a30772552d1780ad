package app.trend.util.draft;

import i.Unit;
import i.u.c.Function1;
import i.u.d.Lambda;

public final class NoOpSelectAction extends Lambda implements Function1<Boolean, Unit> {

    public static final NoOpSelectAction INSTANCE = new NoOpSelectAction();

    /**
     * Unboxes into noOp, so a null argument throws instead of being ignored.
     */
    @Override
    public Unit c(Boolean selected) {
        noOp(selected);
        return Unit.a;
    }

    public NoOpSelectAction() {
        super(1);
    }

    public final void noOp(boolean selected) {
    }

}
