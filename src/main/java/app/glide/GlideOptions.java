package app.glide;

import android.graphics.Bitmap;

import c.e.a.g_2;
import c.e.a.p.m_2;
import c.e.a.p.o.j_2;
import c.e.a.p.q.d.l_2;
import c.e.a.t.h_2;

/**
 * Request options whose chained calls return {@link GlideOptions}.
 */
public final class GlideOptions extends h_2 implements Cloneable {

    /**
     * Each override below only narrows the return type to GlideOptions for chaining. The cast
     * throws ClassCastException if the superclass returns an object of another type.
     */
    @Override
    public GlideOptions b(c.e.a.t.a_2<?> o) {
        return (GlideOptions) super.b(o);
    }

    @Override
    public GlideOptions c() {
        return (GlideOptions) super.c();
    }

    @Override
    public GlideOptions d() {
        return (GlideOptions) super.d();
    }

    @Override
    public GlideOptions clone() {
        return (GlideOptions) super.clone();
    }

    @Override
    public GlideOptions f(Class<?> decodeClass) {
        return (GlideOptions) super.f(decodeClass);
    }

    @Override
    public GlideOptions g(j_2 diskCacheStrategy) {
        return (GlideOptions) super.g(diskCacheStrategy);
    }

    @Override
    public GlideOptions i(l_2 downsampleStrategy) {
        return (GlideOptions) super.i(downsampleStrategy);
    }

    @Override
    public GlideOptions j(int resourceId) {
        return (GlideOptions) super.j(resourceId);
    }

    @Override
    public GlideOptions l(int resourceId) {
        return (GlideOptions) super.l(resourceId);
    }

    @Override
    public GlideOptions U() {
        super.U();
        return this;
    }

    @Override
    public GlideOptions W() {
        return (GlideOptions) super.W();
    }

    @Override
    public GlideOptions X() {
        return (GlideOptions) super.X();
    }

    @Override
    public GlideOptions Y() {
        return (GlideOptions) super.Y();
    }

    @Override
    public GlideOptions d0(int width, int height) {
        return (GlideOptions) super.d0(width, height);
    }

    @Override
    public GlideOptions e0(int resourceId) {
        return (GlideOptions) super.e0(resourceId);
    }

    @Override
    public GlideOptions g0(c.e.a.g_2 priority) {
        return (GlideOptions) super.g0(priority);
    }

    /**
     * Y ties the type of value to the type of option at compile time.
     */
    @Override
    public <Y> GlideOptions m0(c.e.a.p.h_2<Y> option, Y value) {
        return (GlideOptions) super.m0(option, value);
    }

    @Override
    public GlideOptions n0(c.e.a.p.g_2 key) {
        return (GlideOptions) super.n0(key);
    }

    @Override
    public GlideOptions o0(float sizeMultiplier) {
        return (GlideOptions) super.o0(sizeMultiplier);
    }

    @Override
    public GlideOptions p0(boolean skipMemoryCache) {
        return (GlideOptions) super.p0(skipMemoryCache);
    }

    @Override
    public GlideOptions r0(m_2<Bitmap> transformation) {
        return (GlideOptions) super.r0(transformation);
    }

    @Override
    public GlideOptions v0(boolean isTransformationRequired) {
        return (GlideOptions) super.v0(isTransformationRequired);
    }
}
