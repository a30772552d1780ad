package com.mivelor.zodiac.view.activity.trend.mine;

import i.Unit;
import i.u.c.Function0;
import i.u.d.Lambda;

public final class DeleteDialogNoOp extends Lambda implements Function0<Unit> {

    public static final DeleteDialogNoOp instance = new DeleteDialogNoOp();

    @Override
    public Object invoke() {
        runAction();
        return Unit.a;
    }

    /**
     * Does nothing, so the delete dialog's other choice leaves the selection and drafts in place.
     */
    public final void runAction() {
    }

    public DeleteDialogNoOp() {
        super(0);
    }
}
