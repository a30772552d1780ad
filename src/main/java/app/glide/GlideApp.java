package app.glide;

import android.content.Context;

/**
 * Entry points to the Glide singleton and to {@link GlideRequests}.
 */
public final class GlideApp {

    public static c.e.a.c_2 with(Context context) {
        return c.e.a.c_2.c(context);
    }

    public static GlideRequests getGlideRequests(Context context) {
        // The cast throws ClassCastException unless the returned manager is a GlideRequests.
        return (GlideRequests) c.e.a.c_2.t(context);
    }
}
