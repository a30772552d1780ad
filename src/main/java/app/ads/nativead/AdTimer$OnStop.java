/*
 * AdTimer's default stop callback: one shared instance whose invoke runs the empty act() and
 * returns Unit, so stop() works before setOnStop is called.
 */
package app.ads.nativead;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

public final class AdTimer$OnStop extends Lambda<Unit> implements Function0<Unit> {
    public static final AdTimer$OnStop INSTANCE = new AdTimer$OnStop();

    public final void act() {
    }

    @Override
    public Unit invoke() {
        act();
        return Unit.INSTANCE;
    }

    public AdTimer$OnStop() {
        super(0);
    }
}
