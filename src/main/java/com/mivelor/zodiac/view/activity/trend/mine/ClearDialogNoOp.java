/*
 * A shared zero-argument function object whose invoke does nothing and returns Unit; the clear-all
 * dialog gets it as its second callback, so that choice changes no drafts.
 */
package com.mivelor.zodiac.view.activity.trend.mine;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

public final class ClearDialogNoOp extends Lambda<Unit> implements Function0<Unit> {

    public static final ClearDialogNoOp instance = new ClearDialogNoOp();

    @Override
    public Unit invoke() {
        runAction();
        return Unit.INSTANCE;
    }

    public final void runAction() {
    }

    public ClearDialogNoOp() {
        super(0);
    }
}
