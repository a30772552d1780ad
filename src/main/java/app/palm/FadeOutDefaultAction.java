/*
 * A no-op completion callback, kept as one shared INSTANCE; its invoke does nothing and returns
 * Unit, and fadeOut$default uses it when no completion action is given.
 */
package app.palm;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

public final class FadeOutDefaultAction extends Lambda<Unit> implements Function0<Unit> {
    public static final FadeOutDefaultAction INSTANCE = new FadeOutDefaultAction();

    public FadeOutDefaultAction() {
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
