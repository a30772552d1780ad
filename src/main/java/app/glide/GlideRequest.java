package app.glide;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;

import c.e.a.j_2;
import c.e.a.k_2;
import c.e.a.p.h_2;
import c.e.a.p.m_2;
import c.e.a.p.q.d.l_2;
import c.e.a.t.g_2;

import java.io.File;

/**
 * Request builder whose chained calls return {@link GlideRequest}, so that all
 * methods in {@link j_2} can be used with it.
 */
public class GlideRequest<TranscodeType> extends j_2<TranscodeType> implements Cloneable {

    /**
     * Public with the superclass signature so that GlideRequests.d can build a request for any
     * transcode class.
     */
    public GlideRequest(c.e.a.c_2 glide, k_2 requestManager,
                 Class<TranscodeType> transcodeClass, Context context) {
        super(glide, requestManager, transcodeClass, context);
    }

    /**
     * w0, M0, N0, O0 and P0 discard the superclass result and always return this, so they need no
     * cast.
     */
    @Override
    public GlideRequest<TranscodeType> w0(g_2<TranscodeType> listener) {
        super.w0(listener);
        return this;
    }

    /**
     * The remaining overrides cast the superclass result. Only the raw GlideRequest type is
     * checked at run time, and TranscodeType is not checked. A wrong type argument would show up
     * later, where the result is used.
     */
    @Override
    public GlideRequest<TranscodeType> b(c.e.a.t.a_2<?> o) {
        return (GlideRequest<TranscodeType>) super.b(o);
    }

    @Override
    public GlideRequest<TranscodeType> d() {
        return (GlideRequest<TranscodeType>) super.d();
    }

    @Override
    public GlideRequest<TranscodeType> clone() {
        return (GlideRequest<TranscodeType>) super.clone();
    }

    @Override
    public GlideRequest<TranscodeType> f(Class<?> decodeClass) {
        return (GlideRequest<TranscodeType>) super.f(decodeClass);
    }

    @Override
    public GlideRequest<TranscodeType> g(c.e.a.p.o.j_2 diskCacheStrategy) {
        return (GlideRequest<TranscodeType>) super.g(diskCacheStrategy);
    }

    @Override
    public GlideRequest<TranscodeType> i(l_2 downsampleStrategy) {
        return (GlideRequest<TranscodeType>) super.i(downsampleStrategy);
    }

    @Override
    public GlideRequest<TranscodeType> j(int resourceId) {
        return (GlideRequest<TranscodeType>) super.j(resourceId);
    }

    @Override
    public GlideRequest<TranscodeType> l(int resourceId) {
        return (GlideRequest<TranscodeType>) super.l(resourceId);
    }

    /**
     * Unlike w0, L0 returns the cast superclass result, which need not be this instance.
     */
    @Override
    public GlideRequest<TranscodeType> L0(g_2<TranscodeType> listener) {
        return (GlideRequest<TranscodeType>) super.L0(listener);
    }

    @Override
    public GlideRequest<TranscodeType> M0(Uri url) {
        super.M0(url);
        return this;
    }

    @Override
    public GlideRequest<TranscodeType> N0(File file) {
        super.N0(file);
        return this;
    }

    @Override
    public GlideRequest<TranscodeType> O0(Object model) {
        super.O0(model);
        return this;
    }

    @Override
    public GlideRequest<TranscodeType> P0(String string) {
        super.P0(string);
        return this;
    }


    @Override
    public GlideRequest<TranscodeType> W(){
        return (GlideRequest<TranscodeType>) super.W();
    }

    @Override
    public GlideRequest<TranscodeType> X(){
        return (GlideRequest<TranscodeType>) super.X();
    }

    @Override
    public GlideRequest<TranscodeType> Y(){
        return (GlideRequest<TranscodeType>) super.Y();
    }

    @Override
    public GlideRequest<TranscodeType> d0(int width, int height){
        return (GlideRequest<TranscodeType>) super.d0(width, height);
    }

    @Override
    public GlideRequest<TranscodeType> e0(int resourceId){
        return (GlideRequest<TranscodeType>) super.e0(resourceId);
    }

    @Override
    public GlideRequest<TranscodeType> g0(c.e.a.g_2 priority){
        return (GlideRequest<TranscodeType>) super.g0(priority);
    }

    @Override
    public <Y> GlideRequest<TranscodeType> m0(h_2<Y> option, Y value){
        return (GlideRequest<TranscodeType>) super.m0(option, value);
    }

    @Override
    public GlideRequest<TranscodeType> n0(c.e.a.p.g_2 key){
        return (GlideRequest<TranscodeType>) super.n0(key);
    }

    @Override
    public GlideRequest<TranscodeType> o0(float sizeMultiplier){
        return (GlideRequest<TranscodeType>) super.o0(sizeMultiplier);
    }

    @Override
    public GlideRequest<TranscodeType> p0(boolean skipMemoryCache){
        return (GlideRequest<TranscodeType>) super.p0(skipMemoryCache);
    }

    @Override
    public GlideRequest<TranscodeType> r0(m_2<Bitmap> transformation){
        return (GlideRequest<TranscodeType>) super.r0(transformation);
    }

    @Override
    public GlideRequest<TranscodeType> v0(boolean isTransformationRequired){
        return (GlideRequest<TranscodeType>) super.v0(isTransformationRequired);
    }

}
