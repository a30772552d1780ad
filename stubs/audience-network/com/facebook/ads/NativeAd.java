// Stand-in for Facebook Audience Network 5.x (not served): no ad ever loads.
package com.facebook.ads;

import android.content.Context;
import android.view.View;

import java.util.List;

public class NativeAd extends NativeAdBase {

    public enum AdCreativeType {
        IMAGE, VIDEO, CAROUSEL, UNKNOWN
    }

    public NativeAd(Context context, String placementId) {
        super(context, placementId);
    }

    public AdCreativeType getAdCreativeType() {
        return AdCreativeType.UNKNOWN;
    }

    /**
     * Does nothing, so clicks and impressions are never reported.
     */
    public void registerViewForInteraction(View view, MediaView mediaView, MediaView adIconView, List<View> clickableViews) {
    }
}
