/*
 * Request builder that overrides RequestBuilder's chained setters so each returns
 * GlideRequest<TranscodeType>, keeping option calls and load calls in one typed chain. Most
 * setters forward to the superclass and cast its result, which throws ClassCastException if that
 * result is of another class. addListener and the four load overloads instead call the superclass
 * for its effect and return this. GlideRequests.as is where these builders are created, and the
 * casts on asBitmap, asDrawable and asGif there expect builders made this way.
 */
package app.glide;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.Option;
import com.bumptech.glide.load.Transformation;
import com.bumptech.glide.load.resource.bitmap.DownsampleStrategy;
import com.bumptech.glide.request.RequestListener;

import java.io.File;

/**
 * Request builder whose chained calls return {@link GlideRequest}, so that all
 * methods in {@link RequestBuilder} can be used with it.
 */
public class GlideRequest<TranscodeType> extends RequestBuilder<TranscodeType> implements Cloneable {

    /**
     * Public with the superclass signature so that GlideRequests.as can build a request for any
     * transcode class.
     */
    public GlideRequest(Glide glide, RequestManager requestManager,
                 Class<TranscodeType> transcodeClass, Context context) {
        // All four arguments pass through unchanged. transcodeClass fixes TranscodeType, which is
        // the type every later setter returns and the type every listener receives.
        super(glide, requestManager, transcodeClass, context);
    }

    /**
     * addListener and the load overloads discard the superclass result and always return this, so they need no
     * cast.
     */
    @Override
    public GlideRequest<TranscodeType> addListener(RequestListener<TranscodeType> listener) {
        super.addListener(listener);
        return this;
    }

    @Override
    public GlideRequest<TranscodeType> apply(com.bumptech.glide.request.BaseRequestOptions<?> o) {
        // Accepts any BaseRequestOptions, for instance a GlideOptions built by GlideRequests, and
        // applies it to this builder's options.
        return (GlideRequest<TranscodeType>) super.apply(o);
    }

    @Override
    public GlideRequest<TranscodeType> centerCrop() {
        return (GlideRequest<TranscodeType>) super.centerCrop();
    }

    @Override
    public GlideRequest<TranscodeType> clone() {
        // The cast assumes the copy keeps the runtime class GlideRequest, so the clone still
        // offers these typed overrides.
        return (GlideRequest<TranscodeType>) super.clone();
    }

    @Override
    public GlideRequest<TranscodeType> decode(Class<?> decodeClass) {
        return (GlideRequest<TranscodeType>) super.decode(decodeClass);
    }

    @Override
    public GlideRequest<TranscodeType> diskCacheStrategy(com.bumptech.glide.load.engine.DiskCacheStrategy diskCacheStrategy) {
        return (GlideRequest<TranscodeType>) super.diskCacheStrategy(diskCacheStrategy);
    }

    @Override
    public GlideRequest<TranscodeType> downsample(DownsampleStrategy downsampleStrategy) {
        return (GlideRequest<TranscodeType>) super.downsample(downsampleStrategy);
    }

    @Override
    public GlideRequest<TranscodeType> error(int resourceId) {
        return (GlideRequest<TranscodeType>) super.error(resourceId);
    }

    @Override
    public GlideRequest<TranscodeType> fallback(int resourceId) {
        return (GlideRequest<TranscodeType>) super.fallback(resourceId);
    }

    /**
     * Unlike addListener, listener returns the cast superclass result, which need not be this instance.
     */
    @Override
    public GlideRequest<TranscodeType> listener(RequestListener<TranscodeType> listener) {
        return (GlideRequest<TranscodeType>) super.listener(listener);
    }

    @Override
    public GlideRequest<TranscodeType> load(Uri url) {
        // Returns this rather than the superclass result, so the model has to be stored on this
        // same builder for the chain to carry it.
        super.load(url);
        return this;
    }

    @Override
    public GlideRequest<TranscodeType> load(File file) {
        super.load(file);
        return this;
    }

    @Override
    public GlideRequest<TranscodeType> load(Object model) {
        // Overloads resolve on the static type of the argument, so load((Object) file) lands here
        // and not in load(File), though both return this builder.
        super.load(model);
        return this;
    }

    @Override
    public GlideRequest<TranscodeType> load(String string) {
        super.load(string);
        return this;
    }


    @Override
    public GlideRequest<TranscodeType> optionalCenterCrop(){
        return (GlideRequest<TranscodeType>) super.optionalCenterCrop();
    }

    @Override
    public GlideRequest<TranscodeType> optionalCenterInside(){
        return (GlideRequest<TranscodeType>) super.optionalCenterInside();
    }

    @Override
    public GlideRequest<TranscodeType> optionalCircleCrop(){
        return (GlideRequest<TranscodeType>) super.optionalCircleCrop();
    }

    @Override
    public GlideRequest<TranscodeType> override(int width, int height){
        return (GlideRequest<TranscodeType>) super.override(width, height);
    }

    @Override
    public GlideRequest<TranscodeType> placeholder(int resourceId){
        return (GlideRequest<TranscodeType>) super.placeholder(resourceId);
    }

    @Override
    public GlideRequest<TranscodeType> priority(com.bumptech.glide.Priority priority){
        return (GlideRequest<TranscodeType>) super.priority(priority);
    }

    @Override
    public <Y> GlideRequest<TranscodeType> set(Option<Y> option, Y value){
        // Y ties the value's type to the option's type, so set(option, value) only compiles when
        // they match.
        return (GlideRequest<TranscodeType>) super.set(option, value);
    }

    @Override
    public GlideRequest<TranscodeType> signature(com.bumptech.glide.load.Key key){
        return (GlideRequest<TranscodeType>) super.signature(key);
    }

    @Override
    public GlideRequest<TranscodeType> sizeMultiplier(float sizeMultiplier){
        return (GlideRequest<TranscodeType>) super.sizeMultiplier(sizeMultiplier);
    }

    @Override
    public GlideRequest<TranscodeType> skipMemoryCache(boolean skipMemoryCache){
        return (GlideRequest<TranscodeType>) super.skipMemoryCache(skipMemoryCache);
    }

    @Override
    public GlideRequest<TranscodeType> transform(Transformation<Bitmap> transformation){
        // Only Bitmap transformations fit this signature, and the cast result keeps the same
        // TranscodeType.
        return (GlideRequest<TranscodeType>) super.transform(transformation);
    }

    @Override
    public GlideRequest<TranscodeType> useAnimationPool(boolean isTransformationRequired){
        return (GlideRequest<TranscodeType>) super.useAnimationPool(isTransformationRequired);
    }

}
