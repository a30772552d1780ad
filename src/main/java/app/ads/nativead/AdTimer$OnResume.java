/*
 * AdTimer's default resume callback: one shared instance whose invoke runs the empty act() and
 * returns Unit, so resume() works before setOnResume is called.
 */
package app.ads.nativead;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

public final class AdTimer$OnResume extends Lambda<Unit> implements Function0<Unit> {
    public static final AdTimer$OnResume INSTANCE = new AdTimer$OnResume();

    public final void act() {
    }

    @Override
    public Unit invoke() {
        act();
        return Unit.INSTANCE;
    }

    public AdTimer$OnResume() {
        super(0);
    }
}
