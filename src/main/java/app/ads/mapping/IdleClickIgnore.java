/*
 * A shared click listener that does nothing, set on the footer while it shows loading.
 */
package app.ads.mapping;

import android.view.View;

public final class IdleClickIgnore implements View.OnClickListener {
    public static final IdleClickIgnore instance;

    static {
        instance = new IdleClickIgnore();
    }

    @Override
    public final void onClick(final View view) {
    }
}
