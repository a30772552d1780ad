/*
 * Supplies a native ad layout whose views are all found by id under one root layout, which a
 * subclass provides through getRootLayout. Each getter looks up its id, checks the result with
 * Intrinsics, and casts it to the widget type the base class expects. The layout must therefore
 * contain ad_body, ad_call_to_action, ad_headline, ad_icon and ad_media views of matching types.
 * recycle hides the icon holder, and the call-to-action text uses the medium font from
 * FontManager.
 */
package app.ads.nativead2;

import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.ads.formats.MediaView;
import com.mivelor.zodiac.R;

import ads.core.NativeAdLayout2;
import app.typography.FontManager;
import kotlin.jvm.internal.Intrinsics;

public abstract class NativeAdView extends NativeAdLayout2 {
    public NativeAdView(final Context context) {
        super(context);
        // This runs after super(context), so a null context reaches the base constructor before
        // this check throws.
        Intrinsics.checkNotNullParameter(context, "context");
    }

    // Hides the icon holder of the ad layout.
    @Override
    public void recycle() {
        final View viewById = this.getRootLayout().findViewById(R.id.ad_icon_holder);
        // Throws, with the quoted expression text in its message, if the root layout has no view
        // with the ad_icon_holder id.
        Intrinsics.checkNotNullExpressionValue(viewById, "getRootLayout().findView\u2026iew>(R.id.ad_icon_holder)");
        // GONE: the holder stops taking layout space, unlike INVISIBLE.
        viewById.setVisibility(View.GONE);
    }

    @Override
    public TextView getBodyView() {
        final View viewById = this.getRootLayout().findViewById(R.id.ad_body);
        Intrinsics.checkNotNullExpressionValue(viewById, "getRootLayout().findViewById(R.id.ad_body)");
        // Throws ClassCastException if the view with the ad_body id is not a TextView.
        return (TextView)viewById;
    }

    @Override
    public Typeface getCallToActionTypeface() {
        // Asks the shared FontManager instance for its MEDIUM style on each call; no typeface is
        // cached here.
        return FontManager.INSTANCE.getTypeface(FontManager.FontStyle.MEDIUM);
    }

    @Override
    public TextView getCallToActionView() {
        final View viewById = this.getRootLayout().findViewById(R.id.ad_call_to_action);
        Intrinsics.checkNotNullExpressionValue(viewById, "getRootLayout().findView\u2026d(R.id.ad_call_to_action)");
        return (TextView)viewById;
    }

    /**
     * Every getter calls this on each lookup. The returned layout must already hold the ad views,
     * since this class inflates nothing.
     */
    public abstract RelativeLayout getRootLayout();

    @Override
    public TextView getHeadlineView() {
        final View viewById = this.getRootLayout().findViewById(R.id.ad_headline);
        Intrinsics.checkNotNullExpressionValue(viewById, "getRootLayout().findViewById(R.id.ad_headline)");
        return (TextView)viewById;
    }

    @Override
    public ImageView getIconView() {
        final View viewById = this.getRootLayout().findViewById(R.id.ad_icon);
        Intrinsics.checkNotNullExpressionValue(viewById, "getRootLayout().findViewById(R.id.ad_icon)");
        // Throws ClassCastException if the view with the ad_icon id is not an ImageView.
        return (ImageView)viewById;
    }

    @Override
    public MediaView getMediaView() {
        final View viewById = this.getRootLayout().findViewById(R.id.ad_media);
        Intrinsics.checkNotNullExpressionValue(viewById, "getRootLayout().findViewById(R.id.ad_media)");
        // Expects the Google Mobile Ads MediaView from the formats package; a view of another type
        // with the ad_media id makes this cast throw.
        return (MediaView)viewById;
    }
}
