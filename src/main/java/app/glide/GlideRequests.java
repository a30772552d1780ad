/*
 * Request manager whose factory methods return GlideRequest types, so chains begun here keep the
 * typed overrides. as is the only place that constructs a GlideRequest, and asBitmap, asDrawable,
 * asGif and the load methods cast superclass results that must come from it. setRequestOptions
 * keeps the stored default options as GlideOptions. GlideApp.getGlideRequests casts
 * Glide.with(context) to this class.
 */
package app.glide;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.resource.gif.GifDrawable;
import com.bumptech.glide.manager.Lifecycle;
import com.bumptech.glide.manager.RequestManagerTreeNode;
import com.bumptech.glide.request.RequestOptions;

import java.io.File;

/**
 * Request manager that creates {@link GlideRequest}s and keeps its options as {@link GlideOptions}.
 */
public class GlideRequests extends RequestManager {

    public GlideRequests(Glide glide, Lifecycle lifecycle,
                      RequestManagerTreeNode treeNode, Context context) {
        super(glide, lifecycle, treeNode, context);
    }

    @Override
    public <ResourceType> GlideRequest<ResourceType> as(Class<ResourceType> resourceClass) {
        // Builds the request directly from the inherited glide and context fields and this
        // manager, so the result is a GlideRequest whose TranscodeType is resourceClass.
        return new GlideRequest<>(glide, this, resourceClass, context);
    }

    @Override
    public GlideRequest<Bitmap> asBitmap() {
        // The cast holds only if super.asBitmap builds its request through the overridden as.
        return (GlideRequest<Bitmap>) super.asBitmap();
    }

    @Override
    public GlideRequest<Drawable> asDrawable() {
        return (GlideRequest<Drawable>) super.asDrawable();
    }

    /**
     * loadUri and loadObject are new names over load(Uri) and load(Object) with narrowed return types. They
     * are not overrides.
     */
    public GlideRequest<GifDrawable> asGif() {
        return (GlideRequest<GifDrawable>) super.asGif();
    }

    public GlideRequest<Drawable> loadUri(Uri uri) {
        return (GlideRequest<Drawable>) super.load(uri);
    }

    @Override
    public GlideRequest<Drawable> load(File file) {
        return (GlideRequest<Drawable>) super.load(file);
    }

    public GlideRequest<Drawable> loadObject(Object object) {
        return (GlideRequest<Drawable>) super.load(object);
    }

    @Override
    public GlideRequest<Drawable> load(String string) {
        return (GlideRequest<Drawable>) super.load(string);
    }

    @Override
    protected void setRequestOptions(RequestOptions toAdd) {
        // Other options are wrapped so the stored options are always GlideOptions.
        if (toAdd instanceof GlideOptions) {
            super.setRequestOptions(toAdd);
        } else {
            // For example, plain RequestOptions with centerCrop become a new GlideOptions, and
            // apply copies those settings into it.
            super.setRequestOptions(new GlideOptions().apply(toAdd));
        }
    }
}
