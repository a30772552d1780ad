/*
 * A shared zero-argument function object whose invoke does nothing; the delete dialog gets it as
 * its second callback, so that choice leaves the selected drafts untouched.
 */
package com.mivelor.zodiac.view.activity.trend.mine;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

public final class DeleteDialogNoOp extends Lambda<Unit> implements Function0<Unit> {

    public static final DeleteDialogNoOp instance = new DeleteDialogNoOp();

    @Override
    public Unit invoke() {
        runAction();
        return Unit.INSTANCE;
    }

    public final void runAction() {
    }

    public DeleteDialogNoOp() {
        super(0);
    }
}
