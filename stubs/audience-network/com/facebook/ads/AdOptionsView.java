// Stand-in for Facebook Audience Network 5.x (not served): no ad ever loads.
// An empty row.
package com.facebook.ads;

import android.content.Context;
import android.widget.LinearLayout;

public class AdOptionsView extends LinearLayout {
    /**
     * Shows nothing and ignores both ads, while the library's view shows the ad's options icon.
     */
    public AdOptionsView(Context context, NativeAdBase nativeAd, NativeAdLayout nativeAdLayout) {
        super(context);
    }
}
