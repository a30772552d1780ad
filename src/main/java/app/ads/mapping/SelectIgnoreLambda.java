/*
 * A shared Function2 that FeedAdapter uses when no select callback is given; invoke ignores the
 * key and the flag and returns Unit.
 */
package app.ads.mapping;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Lambda;

// Default select callback: does nothing.
public final class SelectIgnoreLambda extends Lambda<Unit> implements Function2<String, Boolean, Unit> {
    public static final SelectIgnoreLambda instance;

    static {
        instance = new SelectIgnoreLambda();
    }

    public SelectIgnoreLambda() {
        // Arity 2 matches the two-argument invoke.
        super(2);
    }

    public final void perform(final String s, final boolean b) {
    }

    @Override
    public Unit invoke(String o, Boolean o2) {
        this.perform(o, o2);
        return Unit.INSTANCE;
    }
}
