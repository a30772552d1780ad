package app.glide;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;

import c.e.a.k_2;
import c.e.a.q.h_2;
import c.e.a.q.m_2;

import java.io.File;

/**
 * Request manager that creates {@link GlideRequest}s and keeps its options as {@link GlideOptions}.
 */
public class GlideRequests extends k_2 {

    public GlideRequests(c.e.a.c_2 glide, h_2 lifecycle,
                      m_2 treeNode, Context context) {
        super(glide, lifecycle, treeNode, context);
    }

    @Override
    public <ResourceType> GlideRequest<ResourceType> d(Class<ResourceType> resourceClass) {
        return new GlideRequest<>(e, this, resourceClass, f);
    }

    /**
     * These casts throw ClassCastException if the superclass returns a request that is not a
     * GlideRequest.
     */
    @Override
    public GlideRequest<Bitmap> e() {
        return (GlideRequest<Bitmap>) super.e();
    }

    @Override
    public GlideRequest<Drawable> g() {
        return (GlideRequest<Drawable>) super.g();
    }

    /**
     * asGif, loadUri and loadObject are new names over l, q and s with narrowed return types. They
     * are not overrides.
     */
    public GlideRequest<c.e.a.p.q.h.c_2> asGif() {
        return (GlideRequest<c.e.a.p.q.h.c_2>) super.l();
    }

    public GlideRequest<Drawable> loadUri(Uri uri) {
        return (GlideRequest<Drawable>) super.q(uri);
    }

    @Override
    public GlideRequest<Drawable> r(File file) {
        return (GlideRequest<Drawable>) super.r(file);
    }

    public GlideRequest<Drawable> loadObject(Object object) {
        return (GlideRequest<Drawable>) super.s(object);
    }

    @Override
    public GlideRequest<Drawable> t(String string) {
        return (GlideRequest<Drawable>) super.t(string);
    }

    @Override
    public void y(c.e.a.t.h_2 toAdd) {
        // Other options are wrapped so the stored options are always GlideOptions.
        if (toAdd instanceof GlideOptions) {
            // A toAdd that is already a GlideOptions is passed on unchanged.
            super.y(toAdd);
        } else {
            super.y(new GlideOptions().b(toAdd));
        }
    }
}
