package com.mivelor.zodiac.view.activity.trend.mine;

import i.Unit;
import i.u.c.Function0;
import i.u.d.Lambda;

public final class ClearDialogNoOp extends Lambda implements Function0<Unit> {

    public static final ClearDialogNoOp instance = new ClearDialogNoOp();

    @Override
    public Object invoke() {
        runAction();
        return Unit.a;
    }

    /**
     * Does nothing, so the clear-all dialog's other choice leaves every draft in place.
     */
    public final void runAction() {
    }

    public ClearDialogNoOp() {
        super(0);
    }
}
