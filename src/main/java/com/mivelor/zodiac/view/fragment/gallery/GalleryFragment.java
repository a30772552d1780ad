/*
 * Shows one remote image sized to full screen width from the image_url, image_width and
 * image_height arguments. A tap on the image area, or the callback given to RemoteImageView, leads
 * to finish(), which posts GalleryImageTapEvent and GalleryTipsHideEvent on the default EventBus.
 * A first-use tooltip stays visible until a GalleryTipsHideEvent records it in TooltipPrefs, and a
 * mask view fades in or out on GalleryMaskShowEvent and GalleryMaskHideEvent. BaseFragment's
 * registration is what delivers these events here, including the ones this fragment posts itself.
 */
package com.mivelor.zodiac.view.fragment.gallery;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import app.analytics.AnalyticsLogger;
import app.analytics.AppHelper;
import app.event.GalleryImageTapEvent;
import app.event.GalleryMaskHideEvent;
import app.event.GalleryMaskShowEvent;
import app.event.GalleryTipsHideEvent;
import app.prefs.TooltipPrefs;
import app.report.RemoteImageView;

import com.mivelor.zodiac.R;
import com.mivelor.zodiac.view.fragment.base.BaseFragment;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

import java.util.HashMap;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class GalleryFragment extends BaseFragment {

    /**
     * Separate from BaseFragment's field; fadeOutTips and the mask handlers read this one and do
     * nothing while it is null.
     */
    public View rootView;
    public HashMap viewCache;

    public static final void requestFinish(GalleryFragment fragment) {
        fragment.finish();
    }

    @Override
    @Nullable
    public View onCreateView(@NotNull LayoutInflater layoutInflater, @Nullable ViewGroup viewGroup, @Nullable Bundle bundle) {
        Intrinsics.checkNotNullParameter(layoutInflater, "inflater");
        View inflate = layoutInflater.inflate(R.layout.fragment_gallery, viewGroup, false);
        rootView = inflate;
        // Any exception during setup is logged and the inflated layout is returned without the
        // image, so bad arguments leave an empty screen rather than a crash. requireArguments
        // throws when no arguments were set.
        try {
            Bundle requireArguments = requireArguments();
            Intrinsics.checkNotNullExpressionValue(requireArguments, "requireArguments()");
            // Missing keys read as 0; a width of 0 makes the division below throw
            // ArithmeticException, which the catch handles.
            int i = requireArguments.getInt("image_width");
            int i2 = requireArguments.getInt("image_height");
            Intrinsics.checkNotNullExpressionValue(inflate, "root");
            Context context = inflate.getContext();
            Intrinsics.checkNotNullExpressionValue(context, "root.context");
            int screenWidth = AppHelper.instance.getScreenWidth();
            // Height is scaled to full screen width keeping the aspect ratio, in integer math: an
            // 800x600 image on a 1080 px screen gives 600*1080/800 = 810 px.
            int screenWidth2 = (i2 * AppHelper.instance.getScreenWidth()) / i;
            RemoteImageView.BannerSize bannerSize = RemoteImageView.BannerSize.NONE;
            // Kotlin Function0 handed to RemoteImageView; invoking it finishes the gallery just as
            // a tap on the image area does.
            final class FinishCallback extends Lambda<Unit> implements Function0<Unit> {
                public final void finishGallery() {
                    GalleryFragment.requestFinish(GalleryFragment.this);
                }

                @Override
                public Unit invoke() {
                    finishGallery();
                    return Unit.INSTANCE;
                }

                public FinishCallback() {
                    super(0);
                }
            }
            FinishCallback callback = new FinishCallback();
            RemoteImageView remoteImageView = new RemoteImageView(context, screenWidth, screenWidth2, bannerSize, false, false, callback);
            ViewGroup viewGroup2 = (ViewGroup) inflate.findViewById(R.id.gallery_image_layout);
            // Emptied first so the container holds only this image view.
            viewGroup2.removeAllViews();
            viewGroup2.addView(remoteImageView);
            String string = requireArguments.getString("image_url");
            // Without image_url the view stays in place but nothing is loaded.
            if (string != null) {
                Intrinsics.checkNotNullExpressionValue(string, "it");
                remoteImageView.loadImage(string);
            }
            viewGroup2.setOnClickListener(new View.OnClickListener() {

                @Override
                public final void onClick(View view) {
                    GalleryFragment.requestFinish(GalleryFragment.this);
                }
            });
            View findViewById = inflate.findViewById(R.id.gallery_tips);
            // The tooltip shows until the preference is set, which the GalleryTipsHideEvent
            // handler does.
            if (TooltipPrefs.instance.isGalleryTooltipShown()) {
                Intrinsics.checkNotNullExpressionValue(findViewById, "tips");
                findViewById.setVisibility(View.GONE);
            } else {
                Intrinsics.checkNotNullExpressionValue(findViewById, "tips");
                findViewById.setVisibility(View.VISIBLE);
                // Deferred with post; the task receives the height, the width and the tips view.
                findViewById.post(new TipsOffsetTask(i2, i, findViewById));
            }
            return inflate;
        } catch (Exception e) {
            AnalyticsLogger.INSTANCE.logThrowable(e);
            Intrinsics.checkNotNullExpressionValue(inflate, "root");
            return inflate;
        }
    }

    /**
     * The tips fade here and again in this fragment's own GalleryTipsHideEvent handler, since this
     * fragment is registered on the bus too; the second call restarts the same fade to 0.
     */
    public final void finish() {
        EventBus.getDefault().post(new GalleryImageTapEvent());
        fadeOutTips();
        EventBus.getDefault().post(new GalleryTipsHideEvent());
    }

    public final void fadeOutTips() {
        View view = rootView;
        if (view != null) {
            View findViewById = view.findViewById(R.id.gallery_tips);
            Intrinsics.checkNotNullExpressionValue(findViewById, "tips");
            // Only a visible tips view is faded; it animates to alpha 0 but stays VISIBLE.
            if (findViewById.getVisibility() == View.VISIBLE) {
                findViewById.animate().alpha(0.0f).start();
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public final void onEventMainThread(@NotNull GalleryMaskShowEvent event) {
        Intrinsics.checkNotNullParameter(event, "event");
        View view = rootView;
        if (view != null) {
            View findViewById = view.findViewById(R.id.gallery_mask);
            Intrinsics.checkNotNullExpressionValue(findViewById, "mask");
            // Alpha is set to 0 before showing so the 400 ms fade starts from transparent rather
            // than from its last alpha.
            findViewById.setAlpha(0.0f);
            findViewById.setVisibility(View.VISIBLE);
            findViewById.animate().alpha(1.0f).setDuration(400L).start();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public final void onEventMainThread(@NotNull GalleryMaskHideEvent event) {
        Intrinsics.checkNotNullParameter(event, "event");
        View view = rootView;
        if (view != null) {
            View findViewById = view.findViewById(R.id.gallery_mask);
            Intrinsics.checkNotNullExpressionValue(findViewById, "mask");
            // Fades from full opacity to 0 over 200 ms; visibility is left as VISIBLE.
            findViewById.setAlpha(1.0f);
            findViewById.animate().alpha(0.0f).setDuration(200).start();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public final void onEventMainThread(@NotNull GalleryTipsHideEvent event) {
        Intrinsics.checkNotNullParameter(event, "event");
        fadeOutTips();
        // Skips the write when the flag is already set, so later hide events only fade the tips.
        if (!TooltipPrefs.instance.isGalleryTooltipShown()) {
            TooltipPrefs.instance.setGalleryTooltipShown(true);
        }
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
