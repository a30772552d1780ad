// Stand-in for Google Mobile Ads 19.x (not served): no ad ever loads.
// No ad loads, so no controller ever has video.
package com.google.android.gms.ads;

public final class VideoController {
    public boolean hasVideoContent() {
        return false;
    }

    /**
     * Ignored here, while the SDK mutes the video.
     */
    public void mute(boolean mute) {
    }

    public void play() {
    }
}
