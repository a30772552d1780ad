/*
 * A shared zero-argument callback whose invoke does nothing and returns Unit;
 * AnimatorQueue.startDefault puts it in place of the caller's callback.
 */
package app.analytics;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

public final class NoOpCallback extends Lambda<Unit> implements Function0<Unit> {
    public static final NoOpCallback INSTANCE = new NoOpCallback();

    @Override
    public Unit invoke() {
        doNothing();
        return Unit.INSTANCE;
    }

    public NoOpCallback() {
        super(0);
    }

    public final void doNothing() {
    }
}
