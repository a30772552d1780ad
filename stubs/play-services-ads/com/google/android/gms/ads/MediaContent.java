// Stand-in for Google Mobile Ads 19.x (not served): no ad ever loads.
package com.google.android.gms.ads;

public interface MediaContent {
    float getAspectRatio();

    VideoController getVideoController();
}
