/*
 * Zero-argument Kotlin function with one shared instance, built in the static initializer. It
 * ignores the call and returns Unit, and HistoryActivity passes it to the delete-selected dialog.
 */
package com.mivelor.zodiac.view.activity.article;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

// Cancel action of the "delete selected" dialog; does nothing
public final class DeleteConfirmNoOp extends Lambda<Unit> implements Function0<Unit> {
    public static final DeleteConfirmNoOp instance;

    public final void noOp() {
    }

    @Override
    public Unit invoke() {
        this.noOp();
        return Unit.INSTANCE;
    }

    static {
        instance = new DeleteConfirmNoOp();
    }

    public DeleteConfirmNoOp() {
        super(0);
    }
}
