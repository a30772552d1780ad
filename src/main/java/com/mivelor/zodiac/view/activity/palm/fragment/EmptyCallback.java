package com.mivelor.zodiac.view.activity.palm.fragment;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

/**
 * A class representing an empty callback function.
 */
public final class EmptyCallback extends Lambda<Unit> implements Function0<Unit> {

    /**
     * This single shared instance holds no state. It serves as the default callback when
     * animateOut needs nothing to happen afterwards.
     */
    public static final EmptyCallback INSTANCE = new EmptyCallback();

    @Override
    public Unit invoke() {
        noOp();
        return Unit.INSTANCE;
    }

    public EmptyCallback() {
        // The 0 is the function's arity, since invoke takes no arguments.
        super(0);
    }

    /**
     * A non-operational empty callback function.
     */
    public final void noOp() {

    }
}
