/*
 * AdTimer's default tick callback: one shared instance whose invoke unboxes the elapsed time, so a
 * null Long throws, then passes it to the empty act(long).
 */
package app.ads.nativead;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

public final class AdTimer$OnTick extends Lambda<Unit> implements Function1<Long, Unit> {
    public static final AdTimer$OnTick INSTANCE = new AdTimer$OnTick();

    public final void act(long j) {
    }

    @Override
    public Unit invoke(Long l) {
        act(l.longValue());
        return Unit.INSTANCE;
    }

    public AdTimer$OnTick() {
        super(1);
    }
}
