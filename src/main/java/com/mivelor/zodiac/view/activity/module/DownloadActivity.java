/*
 * Offers a download of the assets for the module currently chosen in the shared ModuleImages
 * preloader, then opens that module's activity. onCreate titles the screen after the module, posts
 * DownloadOpened and shows a button labelled with the total size. That button and the retry button
 * both call startDownload, which hands progress, finish and failure callbacks to preloadAll.
 * Progress only moves forward and drives the status text and the bar width; a failure reveals
 * retry; finishing calls navigateToModule, which defers to onResume through resumePending when the
 * activity isn't resumed. The flags also decide whether back needs a second press within three
 * seconds.
 */
package com.mivelor.zodiac.view.activity.module;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import app.config.ViewIds;
import app.event.DownloadOpened;
import app.ui.activity.HeaderActivity;
import app.analytics.AppHelper;
import app.analytics.ModuleImages;

import com.mivelor.zodiac.R;
import com.mivelor.zodiac.view.activity.palm.PalmV2Activity;
import com.mivelor.zodiac.view.activity.wish.WishFountainActivity;
import com.mivelor.zodiac.view.custom.typeface.MediumTextView;
import com.mivelor.zodiac.view.custom.typeface.RegularTextView;

import kotlin.NoWhenBranchMatchedException;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

import java.util.HashMap;

import org.greenrobot.eventbus.EventBus;

public final class DownloadActivity extends HeaderActivity {
    public final ModuleImages.ModulePreloader preloader = ModuleImages.ModulePreloader.INSTANCE;
    /**
     * Set by startDownload and never cleared, so once a download begins, back needs a double press
     * unless the download has failed.
     */
    public boolean downloadStarted;
    /**
     * Set when navigation is requested while the activity isn't resumed; onResume then navigates.
     */
    public boolean resumePending;
    /**
     * Set by the failure callback and cleared when a new attempt starts. While it is set, back
     * exits at once without cancelling the preloader.
     */
    public boolean downloadFailed;
    /**
     * Highest fraction reported so far, where 1 means 100%. startDownload doesn't reset it, so a
     * retry keeps the bar and text where the last attempt left them.
     */
    public float progress;
    /**
     * Time of the last back press that only showed the warning toast. It starts at 0, so the first
     * press during a download always warns.
     */
    public long lastBackPressTime;
    public HashMap viewCache;

    public DownloadActivity() {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        String it;
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_download);

        // ARTICLE has no download screen and throws, as does any value without a branch.
        switch (preloader.getCurrentModule()) {
            case TAROT:
                it = this.getString(R.string.title_tarot);
                break;
            case PALM:
                it = this.getString(R.string.title_palm_reading);
                break;
            case COMPATIBLE:
                it = this.getString(R.string.title_compatibility);
                break;
            case MAGIC8:
                it = this.getString(R.string.title_magic_ball);
                break;
            case COOKIE:
                it = this.getString(R.string.title_fortune_cookie);
                break;
            case WISHING:
                it = this.getString(R.string.title_wishing_fountain);

                break;
            case ARTICLE:
                throw new IllegalStateException("unknown module");
            default:
                throw new NoWhenBranchMatchedException();
        }

        Intrinsics.checkNotNullExpressionValue(it, "it");
        this.setHeaderTitle(it);
        EventBus.getDefault().post(new DownloadOpened());

        final TextView downloadButton = (MediumTextView)this.findCachedView(ViewIds.download_button);
        Intrinsics.checkNotNullExpressionValue(downloadButton, "download_button");
        downloadButton.setVisibility(View.VISIBLE);
        final TextView downloadButtonText = (MediumTextView)this.findCachedView(ViewIds.download_button);
        Intrinsics.checkNotNullExpressionValue(downloadButtonText, "download_button");
        // The label shows the preloader's total size, formatted by AppHelper.
        downloadButtonText.setText(this.getString(R.string.button_download_size, new Object[]{AppHelper.instance.formatFileSize(this.preloader.totalSize())}));
        ((MediumTextView)this.findCachedView(ViewIds.download_button)).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                final TextView clickedButton = (MediumTextView)DownloadActivity.this.findCachedView(ViewIds.download_button);
                Intrinsics.checkNotNullExpressionValue(clickedButton, "download_button");
                // Each button hides itself before starting, so it can't be pressed again during
                // the attempt; after a failure only retry is shown again.
                clickedButton.setVisibility(View.GONE);
                DownloadActivity.beginDownload(DownloadActivity.this);
            }
        });
        final TextView retryButton = (MediumTextView)this.findCachedView(ViewIds.download_retry);
        Intrinsics.checkNotNullExpressionValue(retryButton, "download_retry");
        // Retry stays hidden until a download fails.
        retryButton.setVisibility(View.GONE);
        ((MediumTextView)this.findCachedView(ViewIds.download_retry)).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                final TextView clickedRetry = (MediumTextView)DownloadActivity.this.findCachedView(ViewIds.download_retry);
                Intrinsics.checkNotNullExpressionValue(clickedRetry, "download_retry");
                clickedRetry.setVisibility(View.GONE);
                DownloadActivity.beginDownload(DownloadActivity.this);
            }
        });
        final TextView statusText = (RegularTextView)this.findCachedView(ViewIds.download_status);
        Intrinsics.checkNotNullExpressionValue(statusText, "download_status");
        statusText.setText(this.getString(R.string.module_download_hint));
    }

    @Override
    public void onResume() {
        super.onResume();
        if (this.resumePending) {
            this.navigateToModule();
        }

    }

    @Override
    public void navigateBack() {
        long now = System.currentTimeMillis();
        // Exits at once when no download has started, when it failed, or when this press comes
        // within 3000 ms of the last warning. For example, a warning at t = 10000 followed by a
        // press at 12500 (2500 ms later) exits. A press at 14000 instead (4000 ms later) warns
        // again and restarts the window.
        if (!this.downloadStarted || this.downloadFailed || now - this.lastBackPressTime <= 3000L) {
            // A failed download is not cancelled. In every other exit case cancel is called,
            // including when no download ever began.
            if (!this.downloadFailed) {
                this.preloader.cancel();
            }

            this.finish();
        } else {
            Toast.makeText(this, this.getString(R.string.toast_double_press_to_stop), Toast.LENGTH_SHORT).show();
            this.lastBackPressTime = System.currentTimeMillis();
        }

    }

    public final void startDownload() {
        this.downloadStarted = true;
        // Clearing both flags makes a retry behave like a first attempt for back handling and
        // navigation.
        this.resumePending = false;
        this.downloadFailed = false;
        // Shows the percentage straight away, using whatever progress is kept from an earlier
        // attempt.
        this.updateProgressText();
        this.preloader.preloadAll(new Function1<Float, Unit>() {
            @Override
            public Unit invoke(Float value) {
                float it = value.floatValue();
                // Each callback skips its UI work once the activity is finishing or destroyed.
                if (!DownloadActivity.this.isFinishing() && !DownloadActivity.this.isDestroyed()) {
                    // Values equal to or below the stored one are dropped, so the bar and text
                    // never go backwards.
                    if (it > progress) {
                        progress = it;
                        DownloadActivity.this.updateProgressText();
                        AppHelper helper = AppHelper.instance;
                        View progressBar = DownloadActivity.this.findCachedView(ViewIds.download_progress);
                        Intrinsics.checkNotNullExpressionValue(progressBar, "download_progress");
                        // The bar grows to 240 dp at full progress; for example, 0.5 gives 120 dp,
                        // which is converted to pixels.
                        helper.setSize(progressBar, AppHelper.instance.dpToPx((float)240 * progress), 0);
                    }

                }
                return Unit.INSTANCE;
            }
        }, new Function0<Unit>() {
            @Override
            public Unit invoke() {
                if (!DownloadActivity.this.isFinishing() && !DownloadActivity.this.isDestroyed()) {
                    View progressBar = DownloadActivity.this.findCachedView(ViewIds.download_progress);
                    Intrinsics.checkNotNullExpressionValue(progressBar, "download_progress");
                    // Switches the bar to its finished drawable before navigating.
                    progressBar.setBackground(ContextCompat.getDrawable(DownloadActivity.this, R.drawable.bg_progress_finish));
                    DownloadActivity.onDownloadFinished(DownloadActivity.this);
                }

                return Unit.INSTANCE;
            }
        }, new Function0<Unit>() {
            @Override
            public Unit invoke() {
                if (!DownloadActivity.this.isFinishing() && !DownloadActivity.this.isDestroyed()) {
                    // Recording the failure lets back exit at once and skip cancel.
                    downloadFailed = true;
                    final TextView statusText = (RegularTextView)DownloadActivity.this.findCachedView(ViewIds.download_status);
                    Intrinsics.checkNotNullExpressionValue(statusText, "download_status");
                    statusText.setText(DownloadActivity.this.getString(R.string.module_download_error));
                    final TextView retryButton = (MediumTextView)DownloadActivity.this.findCachedView(ViewIds.download_retry);
                    Intrinsics.checkNotNullExpressionValue(retryButton, "download_retry");
                    retryButton.setVisibility(View.VISIBLE);
                }

                return Unit.INSTANCE;
            }
        });
    }

    public final void updateProgressText() {
        final TextView statusText = (RegularTextView)this.findCachedView(ViewIds.download_status);
        Intrinsics.checkNotNullExpressionValue(statusText, "download_status");
        // Truncates, then caps at 100: 0.456 shows 45% and 1.02 shows 100%.
        statusText.setText(this.getString(R.string.module_download_progress, new Object[]{Math.min(100, (int)(this.progress * (float)100)) + "%"}));
    }

    public final void navigateToModule() {
        // Navigation waits until the activity is resumed; otherwise resumePending makes onResume
        // call this again.
        if (this.isResumed()) {
            // After 300 ms the module's activity is started and this screen is finished.
            AppHelper.instance.runDelayed(300L, new Function0<Unit>() {
                @Override
                public Unit invoke() {
                    ModuleImages.ModulePreloader modulePreloader = DownloadActivity.this.preloader;
                    switch (modulePreloader.getCurrentModule()) {
                        case TAROT:
                            DownloadActivity.this.startActivityThrottled(TarotActivity.class);
                            break;
                        case PALM:
                            DownloadActivity.this.startActivityThrottled(PalmV2Activity.class);
                            break;
                        case COMPATIBLE:
                            DownloadActivity.this.startActivityThrottled(CompatibleActivity.class);
                            break;
                        case MAGIC8:
                            DownloadActivity.this.startActivityThrottled(MagicBallActivity.class);
                            break;
                        case COOKIE:
                            DownloadActivity.this.startActivityThrottled(FortuneCookieActivity.class);
                            break;
                        case WISHING:
                            DownloadActivity.this.startActivityThrottled(WishFountainActivity.class);
                            break;
                        // ARTICLE lands here, matching the throw in onCreate.
                        default:
                            throw new IllegalStateException("unknown module");
                    }
                    DownloadActivity.this.finish();
                    return Unit.INSTANCE;
                }
            });
        } else {
            this.resumePending = true;
        }
    }

    /**
     * Static wrappers that the callbacks use to reach navigateToModule and startDownload.
     */
    public static final void onDownloadFinished(DownloadActivity activity){
        activity.navigateToModule();
    }

    public static final void beginDownload(DownloadActivity activity){
        activity.startDownload();
    }

    /**
     * Views are kept in viewCache after the first lookup; a null result reads back as a miss, so a
     * view that isn't found is looked up again on each call.
     */
    public View findCachedView(int viewId) {
        if (this.viewCache == null) {
            this.viewCache = new HashMap();
        }

        View view = (View)this.viewCache.get(viewId);
        if (view == null) {
            view = this.findViewById(viewId);
            this.viewCache.put(viewId, view);
        }

        return view;
    }
}
