package app.glide;

import android.graphics.drawable.Drawable;

import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;

/**
 * Subclasses must implement onFailed. Overriding onReady is optional.
 */
public abstract class DrawableRequestListener implements RequestListener<Drawable> {

    /**
     * Returning false does not mark the success as handled, unlike onLoadFailed below.
     */
    @Override public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target,
                               DataSource dataSource, boolean isFirstResource) {
        onReady();
        return false;
    }

    // Returning true marks the failure as handled.
    @Override public boolean onLoadFailed(GlideException glideException, Object model,
                                       Target<Drawable> target, boolean isFirstResource) {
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
