/*
 * Forwards ad lifecycle events to replaceable callbacks and tracks when the last ad event
 * happened. Subclasses implement load() and call start, tick, pause, resume, show and stop from
 * their ad listeners. Each of those only invokes the matching callback, which is a no-op singleton
 * until a setter replaces it. pause() also sets the ready flag, and shouldRefresh combines that
 * flag with lastEventTime and a holder's cache time.
 */
package app.ads.nativead;

import ads.core.AdHolder;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

public abstract class AdTimer {

    /**
     * Wall-clock milliseconds of the last recorded ad event; 0 means none, and shouldRefresh then
     * returns false whatever the elapsed time.
     */
    public long lastEventTime;

    public Function0<Unit> onStart = AdTimer$OnStart.INSTANCE;
    public Function0<Unit> onStop = AdTimer$OnStop.INSTANCE;

    /**
     * Receives the elapsed milliseconds handed to tick(); setters take any callback, and passing
     * null makes the next event call throw.
     */
    public Function1<? super Long, Unit> onTick = AdTimer$OnTick.INSTANCE;
    public Function0<Unit> onShow = AdTimer$OnShow.INSTANCE;
    public Function0<Unit> onPause = AdTimer$OnPause.INSTANCE;
    public Function0<Unit> onResume = AdTimer$OnResume.INSTANCE;

    /**
     * Set to true by pause() and never cleared in this class, so after the first pause
     * shouldRefresh depends only on the timestamp and the cache time.
     */
    public boolean ready;

    public abstract void load();

    public final void start() {
        onStart.invoke();
    }

    public final void tick(long timeElapsed) {
        onTick.invoke(timeElapsed);
    }

    public final void pause() {
        onPause.invoke();
        // Flag set after the callback, so an exception thrown from onPause leaves ready unchanged.
        ready = true;
    }

    public final void resume() {
        onResume.invoke();
    }

    public final void show() {
        onShow.invoke();
    }

    public final void stop() {
        onStop.invoke();
    }

    public final void setOnStart(Function0<Unit> callback) {
        onStart = callback;
    }

    public final void setOnStop(Function0<Unit> callback) {
        onStop = callback;
    }

    public final void setOnTick(Function1<? super Long, Unit> callback) {
        onTick = callback;
    }

    public final void setOnPause(Function0<Unit> callback) {
        onPause = callback;
    }

    public final void setOnResume(Function0<Unit> callback) {
        onResume = callback;
    }

    public final void setOnShow(Function0<Unit> callback) {
        onShow = callback;
    }

    public final long getLastEventTime() {
        return lastEventTime;
    }

    public final void setLastEventTime(long lastEventTime) {
        this.lastEventTime = lastEventTime;
    }

    // True only after pause() has run and the last event is older than the holder's cache time.
    public final boolean shouldRefresh(AdHolder holder) {
        if (!ready) {
            return false;
        }
        // Example: lastEventTime 1,000, now 200,000 and cache time 180,000 give an age of 199,000,
        // which is greater than 180,000, so the result is true; exactly 180,000 would still be
        // false.
        return (lastEventTime != 0) && System.currentTimeMillis() - lastEventTime > holder.getCacheTimeMillis();
    }
}
