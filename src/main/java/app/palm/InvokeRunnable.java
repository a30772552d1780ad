package app.palm;

import i.u.c.Function0;
import i.u.d.Intrinsics;

/**
 * Adapts a Function0 so it can be passed wherever a Runnable is required.
 */
public final class InvokeRunnable implements Runnable {
    public final Function0 action;

    public InvokeRunnable(Function0 action) {
        this.action = action;
    }

    @Override
    public final void run() {
        Intrinsics.e(action.invoke(), "invoke(...)");
    }
}
