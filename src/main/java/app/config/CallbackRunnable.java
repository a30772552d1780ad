/*
 * Adapts a Kotlin Function0 to Runnable; run() invokes the stored callback every time and discards
 * its result.
 */
package app.config;

import kotlin.jvm.functions.Function0;

public final class CallbackRunnable implements Runnable {
    public final Function0 callback;

    public CallbackRunnable(Function0 callback) {
        this.callback = callback;
    }

    @Override
    public final void run() {
        this.callback.invoke();
    }
}
