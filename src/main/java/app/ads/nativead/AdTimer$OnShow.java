/*
 * AdTimer's default show callback: one shared instance whose invoke runs the empty act() and
 * returns Unit, so show() works before setOnShow is called.
 */
package app.ads.nativead;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

public final class AdTimer$OnShow extends Lambda<Unit> implements Function0<Unit> {
    public static final AdTimer$OnShow INSTANCE = new AdTimer$OnShow();

    public final void act() {
    }

    @Override
    public Unit invoke() {
        act();
        return Unit.INSTANCE;
    }

    public AdTimer$OnShow() {
        super(0);
    }
}
