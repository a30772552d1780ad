package app.glide;

import android.graphics.drawable.Drawable;

import c.e.a.p.o.q;
import c.e.a.t.g_2;
import c.e.a.t.l.h_2;

/**
 * Subclasses must implement onFailed. Overriding onReady is optional.
 */
public abstract class DrawableRequestListener implements g_2<Drawable> {

    /**
     * Returning false does not mark the success as handled, unlike d below.
     */
    @Override public boolean g(Drawable resource, Object model, h_2<Drawable> target,
                               c.e.a.p.a_2 dataSource, boolean isFirstResource) {
        onReady();
        return false;
    }

    // Returning true marks the failure as handled.
    @Override public boolean d(q glideException, Object model,
                                       h_2<Drawable> target, boolean isFirstResource) {
        onFailed();
        return true;
    }

    /**
     * Empty by default. Override it only to react to success.
     */
    public void onReady(){

    }

    public abstract void onFailed();

}
