/*
 * About screen that shows the app version, a privacy-policy link and, when a newer version is
 * known, an update banner that opens the store listing. onCreate fills the fixed parts once;
 * onResume refreshes the banner each time the screen comes back. Views are looked up through
 * findCachedView, which keeps each result in a lazily created map. openMarketPage tries a market:
 * link first and falls back to the web listing when no app handles it.
 */
package com.mivelor.zodiac.view.activity;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import app.config.ViewIds;
import app.ui.activity.HeaderActivity;
import app.analytics.AnalyticsLogger;

import com.mivelor.zodiac.R;
import com.mivelor.zodiac.ZodiacApp;
import com.mivelor.zodiac.view.custom.typeface.MediumTextView;
import com.mivelor.zodiac.view.custom.typeface.RegularTextView;

import kotlin.TuplesKt;
import kotlin.collections.MapsKt;

import java.util.HashMap;

public final class AboutActivity extends HeaderActivity {

    /**
     * Static bridge used by the banner's click listener; it only forwards to openMarketPage.
     */
    public static final void launchMarketPage(AboutActivity activity) {
        activity.openMarketPage();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
        setHeaderTitleRes(R.string.label_personal_about);
        String lc = ZodiacApp.Companion.getVersionName();
        RegularTextView about_version = (RegularTextView) findCachedView(ViewIds.about_version);
        // The version name is formatted into the about_version string resource.
        about_version.setText(getString(R.string.about_version, new Object[]{lc}));
        ((MediumTextView) findCachedView(ViewIds.about_privacy)).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                // Any failure to start a viewer, for example ActivityNotFoundException when
                // nothing handles the link, becomes a toast instead of a crash.
                try {
                    AboutActivity.this.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://policy-site.example/privacy/policy")));
                } catch (Exception ignore) {
                    Toast.makeText(AboutActivity.this, R.string.toast_fail_to_open_link, Toast.LENGTH_LONG).show();
                }
            }
        });
        ImageView about_logo = (ImageView) findCachedView(ViewIds.about_logo);
        // Clips the logo to the view's outline, which by default comes from its background shape.
        about_logo.setClipToOutline(true);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, so the update banner follows the current newer version. With no
        // newer version the banner is hidden and no listener is set.
        if (ZodiacApp.Companion.getNewerVersion() == null) {
            LinearLayout about_newer_version_layout = (LinearLayout) findCachedView(ViewIds.about_newer_version_layout);
            about_newer_version_layout.setVisibility(View.GONE);
            return;
        }
        LinearLayout about_newer_version_layout2 = (LinearLayout) findCachedView(ViewIds.about_newer_version_layout);
        about_newer_version_layout2.setVisibility(View.VISIBLE);
        MediumTextView about_newer_version_text = (MediumTextView) findCachedView(ViewIds.about_newer_version_text);
        about_newer_version_text.setText(getString(R.string.newer_version_detected, new Object[]{ZodiacApp.Companion.getNewerVersion()}));
        ((LinearLayout) findCachedView(ViewIds.about_newer_version_button)).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                // The click is logged before the store page is opened.
                AnalyticsLogger.INSTANCE.logEventMap("cta_click", MapsKt.mapOf(TuplesKt.to("click", "version_update")));
                AboutActivity.launchMarketPage(AboutActivity.this);
            }
        });
    }

    public final void openMarketPage() {
        try {
            // The market: scheme targets a store app; the flags keep the page out of history and
            // open it as a separate document task.
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName()));
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_DOCUMENT | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // Reached only when no activity takes the market: link; the same listing opens over
            // https.
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + getPackageName())));
        }
    }

    /**
     * Lazily created map from view id to View, used only by findCachedView.
     */
    public HashMap viewCache;

    /**
     * A null from findViewById is stored too, but reads as a miss, so that id is looked up again
     * on the next call.
     */
    public View findCachedView(int viewResId) {
        if (viewCache == null) viewCache = new HashMap();
        View view = (View) viewCache.get(viewResId);
        if (view == null) {
            view = findViewById(viewResId);
            viewCache.put(viewResId, view);
        }
        return view;
    }
}
