package com.mivelor.zodiac.view.activity.trend;

import i.Unit;
import i.p.c0;
import i.u.c.Function0;
import i.u.c.Function2;
import i.u.d.Lambda;

public final class UploadAction extends Lambda implements Function0<Unit> {

    public final Function2 callback;

    @Override
    public Object invoke() {
        runAction();
        return Unit.a;
    }

    public final void runAction() {
        // Calls c0.e() twice, passing the two results to the callback in that order; the
        // callback's own result is dropped.
        callback.e(
                c0.e(),
                c0.e()
        );
    }

    public UploadAction(Function2 callback) {
        super(0);
        this.callback = callback;
    }
}
