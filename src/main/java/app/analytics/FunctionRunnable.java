/*
 * Adapts a Kotlin Function0 to Runnable, so run simply invokes the stored action and drops its
 * result.
 */
package app.analytics;

import kotlin.jvm.functions.Function0;

public final class FunctionRunnable implements Runnable {
    public final Function0 action;

    public FunctionRunnable(Function0 action) {
        this.action = action;
    }

    @Override
    public final void run() {
        this.action.invoke();
    }
}
