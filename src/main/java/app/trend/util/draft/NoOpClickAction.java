/*
 * Shared zero-argument callback that does nothing and returns Unit. PhotoDraftViewHolder uses it
 * as the default click action.
 */
package app.trend.util.draft;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

public final class NoOpClickAction extends Lambda<Unit> implements Function0<Unit> {

    public static final NoOpClickAction INSTANCE = new NoOpClickAction();

    @Override
    public Unit invoke() {
        noOp();
        return Unit.INSTANCE;
    }

    public NoOpClickAction() {
        // Arity 0 matches Function0.
        super(0);
    }

    public final void noOp() {
    }

}
