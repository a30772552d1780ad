/*
 * Request options that override each chained RequestOptions setter so it returns GlideOptions,
 * letting a caller keep chaining without losing the subtype. Every method but lock forwards to the
 * superclass and casts what it returns. lock calls the superclass for its effect and returns this.
 * GlideRequests.setRequestOptions builds these with new GlideOptions().apply(...) when it is
 * handed other options. Each cast holds only while the superclass returns this instance or an
 * object whose runtime class is GlideOptions; any other result throws ClassCastException at the
 * call.
 */
package app.glide;

import android.graphics.Bitmap;

import com.bumptech.glide.Priority;
import com.bumptech.glide.load.Transformation;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.DownsampleStrategy;
import com.bumptech.glide.request.RequestOptions;

/**
 * Request options whose chained calls return {@link GlideOptions}.
 */
public final class GlideOptions extends RequestOptions implements Cloneable {

    /**
     * Takes options of any BaseRequestOptions subclass and applies them to this one. GlideRequests
     * uses it to copy other RequestOptions into a fresh GlideOptions.
     */
    @Override
    public GlideOptions apply(com.bumptech.glide.request.BaseRequestOptions<?> o) {
        return (GlideOptions) super.apply(o);
    }

    @Override
    public GlideOptions autoClone() {
        return (GlideOptions) super.autoClone();
    }

    @Override
    public GlideOptions centerCrop() {
        return (GlideOptions) super.centerCrop();
    }

    /**
     * The cast assumes the copy keeps the runtime class GlideOptions, so chained calls on a clone
     * keep returning this type.
     */
    @Override
    public GlideOptions clone() {
        return (GlideOptions) super.clone();
    }

    @Override
    public GlideOptions decode(Class<?> decodeClass) {
        return (GlideOptions) super.decode(decodeClass);
    }

    @Override
    public GlideOptions diskCacheStrategy(DiskCacheStrategy diskCacheStrategy) {
        return (GlideOptions) super.diskCacheStrategy(diskCacheStrategy);
    }

    @Override
    public GlideOptions downsample(DownsampleStrategy downsampleStrategy) {
        return (GlideOptions) super.downsample(downsampleStrategy);
    }

    @Override
    public GlideOptions error(int resourceId) {
        return (GlideOptions) super.error(resourceId);
    }

    @Override
    public GlideOptions fallback(int resourceId) {
        return (GlideOptions) super.fallback(resourceId);
    }

    @Override
    public GlideOptions lock() {
        // The only setter here that discards the superclass result and returns this directly, so
        // it needs no cast.
        super.lock();
        return this;
    }

    @Override
    public GlideOptions optionalCenterCrop() {
        return (GlideOptions) super.optionalCenterCrop();
    }

    @Override
    public GlideOptions optionalCenterInside() {
        return (GlideOptions) super.optionalCenterInside();
    }

    @Override
    public GlideOptions optionalCircleCrop() {
        return (GlideOptions) super.optionalCircleCrop();
    }

    @Override
    public GlideOptions override(int width, int height) {
        return (GlideOptions) super.override(width, height);
    }

    @Override
    public GlideOptions placeholder(int resourceId) {
        return (GlideOptions) super.placeholder(resourceId);
    }

    @Override
    public GlideOptions priority(Priority priority) {
        return (GlideOptions) super.priority(priority);
    }

    @Override
    public <Y> GlideOptions set(com.bumptech.glide.load.Option<Y> option, Y value) {
        return (GlideOptions) super.set(option, value);
    }

    @Override
    public GlideOptions signature(com.bumptech.glide.load.Key key) {
        return (GlideOptions) super.signature(key);
    }

    @Override
    public GlideOptions sizeMultiplier(float sizeMultiplier) {
        return (GlideOptions) super.sizeMultiplier(sizeMultiplier);
    }

    @Override
    public GlideOptions skipMemoryCache(boolean skipMemoryCache) {
        return (GlideOptions) super.skipMemoryCache(skipMemoryCache);
    }

    /**
     * Accepts only a Bitmap transformation, so transformations for other resource types cannot
     * pass through this override.
     */
    @Override
    public GlideOptions transform(Transformation<Bitmap> transformation) {
        return (GlideOptions) super.transform(transformation);
    }

    @Override
    public GlideOptions useAnimationPool(boolean isTransformationRequired) {
        return (GlideOptions) super.useAnimationPool(isTransformationRequired);
    }
}
