/*
 * Base layout for a native ad view. A subclass builds the child views and hands back its body,
 * call-to-action, icon, media and headline views. It also supplies the call-to-action typeface and
 * a recycle step.
 */
package ads.core;

import android.content.Context;
import android.graphics.Typeface;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.ads.formats.MediaView;

public abstract class NativeAdLayout2 extends RelativeLayout {

	public abstract TextView getBodyView();

	public abstract TextView getCallToActionView();

	public abstract ImageView getIconView();

	public abstract MediaView getMediaView();

	public abstract TextView getHeadlineView();

	public abstract Typeface getCallToActionTypeface();

	public abstract void recycle();

	public NativeAdLayout2(Context context) {
		super(context);
	}
}
