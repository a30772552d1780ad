/*
 * A shared click listener that does nothing, set on the footer once loading reaches DONE.
 */
package app.ads.mapping;

import android.view.View;

public final class DoneClickIgnore implements View.OnClickListener {
    public static final DoneClickIgnore instance;

    static {
        instance = new DoneClickIgnore();
    }

    @Override
    public final void onClick(final View view) {
    }
}
