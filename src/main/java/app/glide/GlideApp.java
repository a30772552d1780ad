package app.glide;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;

/**
 * Entry points to the Glide singleton and to {@link GlideRequests}.
 */
public final class GlideApp {

    public static RequestManager with(Context context) {
        return Glide.with(context);
    }

    public static GlideRequests getGlideRequests(Context context) {
        // The cast throws ClassCastException unless the returned manager is a GlideRequests.
        return (GlideRequests) Glide.with(context);
    }
}
