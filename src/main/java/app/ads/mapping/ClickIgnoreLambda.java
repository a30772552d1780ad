/*
 * A shared Function1 that FeedAdapter uses when no click callback is given; invoke ignores the key
 * and returns Unit.
 */
package app.ads.mapping;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

// Default click callback: does nothing.
public final class ClickIgnoreLambda extends Lambda<Unit> implements Function1<String, Unit> {
    public static final ClickIgnoreLambda instance;

    static {
        instance = new ClickIgnoreLambda();
    }

    public ClickIgnoreLambda() {
        super(1);
    }

    public final void perform(final String s) {
    }

    @Override
    public Unit invoke(String o) {
        this.perform(o);
        return Unit.INSTANCE;
    }
}
