/*
 * A no-op completion callback, kept as one shared INSTANCE; its invoke does nothing and returns
 * Unit, and fadeIn$default uses it when no completion action is given.
 */
package app.palm;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

public final class FadeInDefaultAction extends Lambda<Unit> implements Function0<Unit> {
    public static final FadeInDefaultAction INSTANCE = new FadeInDefaultAction();

    public FadeInDefaultAction() {
        super(0);
    }

    public final void doNothing() {
    }

    @Override
    public Unit invoke() {
        doNothing();
        return Unit.INSTANCE;
    }
}
