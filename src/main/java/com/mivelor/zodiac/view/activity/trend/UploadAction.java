package com.mivelor.zodiac.view.activity.trend;

import kotlin.Unit;
import kotlin.collections.MapsKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Lambda;

public final class UploadAction extends Lambda<Unit> implements Function0<Unit> {

    public final Function2 callback;

    @Override
    public Unit invoke() {
        runAction();
        return Unit.INSTANCE;
    }

    public final void runAction() {
        // Calls MapsKt.emptyMap() twice, passing the two results to the callback in that order; the
        // callback's own result is dropped.
        callback.invoke(
                MapsKt.emptyMap(),
                MapsKt.emptyMap()
        );
    }

    public UploadAction(Function2 callback) {
        super(0);
        this.callback = callback;
    }
}
