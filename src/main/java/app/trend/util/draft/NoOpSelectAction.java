/*
 * Shared one-argument callback that ignores the Boolean selection flag and returns Unit. It is the
 * default select handler until bind supplies a real one.
 */
package app.trend.util.draft;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

public final class NoOpSelectAction extends Lambda<Unit> implements Function1<Boolean, Unit> {

    public static final NoOpSelectAction INSTANCE = new NoOpSelectAction();

    @Override
    public Unit invoke(Boolean selected) {
        noOp(selected);
        return Unit.INSTANCE;
    }

    public NoOpSelectAction() {
        // Arity 1 matches the single Boolean parameter.
        super(1);
    }

    public final void noOp(boolean selected) {
    }

}
