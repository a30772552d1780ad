/*
 * A Kotlin () -> Unit whose invoke only calls the empty doNothing and returns Unit.INSTANCE;
 * super(0) gives the Lambda an arity of zero, matching Function0.
 */
package com.mivelor.zodiac.view.fragment.gallery;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

/**
 * Stateless no-op close callback, so a single shared instance serves every fragment.
 */
public final class NoOpCloseCallback extends Lambda<Unit> implements Function0<Unit> {

    public static final NoOpCloseCallback INSTANCE = new NoOpCloseCallback();

    public NoOpCloseCallback() {
        super(0);
    }

    public final void doNothing() {
    }

    @Override
    public Unit invoke() {
        doNothing();
        return Unit.INSTANCE;
    }
}
