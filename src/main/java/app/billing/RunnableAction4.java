/*
 * Adapts a Runnable to a Kotlin Function0 so BillingHelper.consume can hand its deferred consume
 * request to runWhenConnected, which invokes it after a successful connection.
 */
package app.billing;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

public final class RunnableAction4 extends Lambda<Unit> implements Function0<Unit> {

    public final Runnable runnable;

    public RunnableAction4(Runnable runnable) {
        super(0);
        this.runnable = runnable;
    }

    public final void run() {
        runnable.run();
    }

    @Override
    public Unit invoke() {
        run();
        return Unit.INSTANCE;
    }

}
