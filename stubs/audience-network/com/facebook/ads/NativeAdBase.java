// Stand-in for Facebook Audience Network 5.x (not served): no ad ever loads.
package com.facebook.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public abstract class NativeAdBase implements Ad {

    public enum MediaCacheFlag {
        NONE, ALL
    }

    public interface NativeLoadAdConfig {
    }

    public interface NativeAdLoadConfigBuilder {
        NativeAdLoadConfigBuilder withAdListener(NativeAdListener listener);

        NativeAdLoadConfigBuilder withMediaCacheFlag(MediaCacheFlag flag);

        NativeLoadAdConfig build();
    }

    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    private final String placementId;
    private boolean destroyed;

    protected NativeAdBase(Context context, String placementId) {
        this.placementId = placementId;
    }

    private static final class LoadConfig implements NativeLoadAdConfig, NativeAdLoadConfigBuilder {
        NativeAdListener listener;

        @Override
        public NativeAdLoadConfigBuilder withAdListener(NativeAdListener listener) {
            this.listener = listener;
            return this;
        }

        @Override
        public NativeAdLoadConfigBuilder withMediaCacheFlag(MediaCacheFlag flag) {
            return this;
        }

        @Override
        public NativeLoadAdConfig build() {
            return this;
        }
    }

    public NativeAdLoadConfigBuilder buildLoadAdConfig() {
        return new LoadConfig();
    }

    /** The listener hears onError(this, AdError.NO_FILL) on the main thread. */
    public void loadAd(NativeLoadAdConfig config) {
        final NativeAdListener listener = config instanceof LoadConfig ? ((LoadConfig) config).listener : null;
        if (listener != null) MAIN.post(() -> listener.onError(this, AdError.NO_FILL));
    }

    @Override
    public String getPlacementId() {
        return placementId;
    }

    @Override
    public void destroy() {
        // Only sets the flag, while the library also frees the ad and reports it invalidated once
        // it expires.
        destroyed = true;
    }

    @Override
    public boolean isAdInvalidated() {
        return destroyed;
    }

    /**
     * Always false, and the text getters below always return null.
     */
    public boolean isAdLoaded() {
        return false;
    }

    public void unregisterView() {
    }

    public String getAdvertiserName() {
        return null;
    }

    public String getAdHeadline() {
        return null;
    }

    public String getAdBodyText() {
        return null;
    }

    public String getAdCallToAction() {
        return null;
    }

    public boolean hasCallToAction() {
        return false;
    }
}
