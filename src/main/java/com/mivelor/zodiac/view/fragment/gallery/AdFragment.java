/*
 * Shows a native ad inside the gallery: the caller supplies the ad and a close action through
 * bindAd, onCreateView inflates the ad layout and keeps its root, and onStart wires the close
 * button and renders the ad into its holder with a GalleryAdCard. If bindAd has not run by
 * onStart, that start leaves the layout empty.
 */
package com.mivelor.zodiac.view.fragment.gallery;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import app.ads.nativead.NativeAdSlot;
import app.ads.nativead2.GalleryAdCard;

import com.mivelor.zodiac.R;
import com.mivelor.zodiac.view.fragment.base.BaseFragment;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;

import java.util.HashMap;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class AdFragment extends BaseFragment {

    /**
     * Separate from BaseFragment's rootView field; onCreateView sets this one and onStart reads
     * it.
     */
    public View rootView;
    public NativeAdSlot ad;
    public HashMap viewCache;
    /**
     * Used until bindAd replaces it.
     */
    public Function0<Unit> closeCallback = NoOpCloseCallback.INSTANCE;

    /**
     * The click listener calls this at click time, so a tap runs whatever bindAd stored last.
     */
    public static final Function0 getCloseCallback(AdFragment fragment) {
        return fragment.closeCallback;
    }

    @Override
    public void onStart() {
        super.onStart();
        View view = rootView;
        // Runs on every onStart, so each restart sets the listener again and shows the ad again.
        if (view != null && ad != null) {
            view.findViewById(R.id.gallery_ad_close).setOnClickListener(new View.OnClickListener() {

                @Override
                public final void onClick(View view) {
                    AdFragment.getCloseCallback(AdFragment.this).invoke();
                }
            });
            View findViewById = view.findViewById(R.id.gallery_ad_holder);
            Intrinsics.checkNotNullExpressionValue(findViewById, "root.findViewById(R.id.gallery_ad_holder)");
            ViewGroup viewGroup = (ViewGroup) findViewById;
            Context context = view.getContext();
            Intrinsics.checkNotNullExpressionValue(context, "root.context");
            // Nothing runs once the ad is shown.
            ad.showIn(viewGroup, new GalleryAdCard(context), () -> Unit.INSTANCE);
        }
    }

    /**
     * Must be called before onStart for the ad to appear.
     */
    public final void bindAd(@NotNull NativeAdSlot nativeAdSlot, @NotNull Function0<Unit> function0) {
        Intrinsics.checkNotNullParameter(nativeAdSlot, "ad");
        Intrinsics.checkNotNullParameter(function0, "close");
        ad = nativeAdSlot;
        closeCallback = function0;
    }

    @Override
    @Nullable
    public View onCreateView(@NotNull LayoutInflater layoutInflater, @Nullable ViewGroup viewGroup, @Nullable Bundle bundle) {
        Intrinsics.checkNotNullParameter(layoutInflater, "inflater");
        // Inflated without attaching; the fragment manager attaches the returned view.
        View inflate = layoutInflater.inflate(R.layout.fragment_gallery_ad, viewGroup, false);
        rootView = inflate;
        Intrinsics.checkNotNullExpressionValue(inflate, "root");
        return inflate;
    }

    @Override
    public void clearViewCache() {
        if (viewCache != null) {
            viewCache.clear();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        clearViewCache();
    }
}
