/*
 * Wraps a zero-argument Kotlin function as a Runnable so it can be posted to a UI thread; run
 * invokes the function and discards its result.
 */
package app.palm;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;

public final class InvokeRunnable implements Runnable {
    public final Function0 action;

    public InvokeRunnable(Function0 action) {
        this.action = action;
    }

    @Override
    public final void run() {
        Intrinsics.checkNotNullExpressionValue(action.invoke(), "invoke(...)");
    }
}
