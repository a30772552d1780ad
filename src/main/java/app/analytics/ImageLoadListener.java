/*
 * Connects a Glide GIF request to a caller's failure action. When the load fails, the wrapped
 * action is posted to the app's main handler instead of running inside Glide's callback. Both
 * callbacks return false, so Glide still handles the target as usual. ModuleImages.loadImage
 * attaches this listener only to GIFs it loads from the image server.
 */
package app.analytics;

import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.load.resource.gif.GifDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.mivelor.zodiac.ZodiacApp;

public final class ImageLoadListener implements RequestListener<GifDrawable> {
    /**
     * No-argument action run once for each failed request. Its return value is ignored.
     */
    public final kotlin.jvm.functions.Function0 failure;

    public ImageLoadListener(kotlin.jvm.functions.Function0 failure) {
        this.failure = failure;
    }

    @Override
    public boolean onLoadFailed(GlideException exception, Object model, Target<GifDrawable> target, boolean isFirstResource) {
        final class InvokeFailure extends kotlin.jvm.internal.Lambda<kotlin.Unit> implements kotlin.jvm.functions.Function0<kotlin.Unit> {
            public final void notifyFailure() {
                ImageLoadListener.this.failure.invoke();
            }

            @Override
            public kotlin.Unit invoke() {
                notifyFailure();
                return kotlin.Unit.INSTANCE;
            }

            public InvokeFailure() {
                super(0);
            }
        }
        // The action is queued rather than called, so onLoadFailed returns at once. The method
        // reference adapts the Function0 to the Runnable that post expects.
        ZodiacApp.Companion.getMainHandler().post(new InvokeFailure()::invoke);
        // Returning false lets Glide go on with its own failure handling for the target.
        return false;
    }

    @Override
    public boolean onResourceReady(GifDrawable resource, Object model, Target<GifDrawable> target, DataSource dataSource, boolean isFirstResource) {
        // Returning false lets Glide put the decoded GIF on the target.
        return false;
    }
}
