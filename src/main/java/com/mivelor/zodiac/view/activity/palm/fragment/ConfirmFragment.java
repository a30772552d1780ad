package com.mivelor.zodiac.view.activity.palm.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import app.analytics.AnalyticsLogger;

import app.palm.ViewExtensionsKt;

import com.mivelor.zodiac.R;

import kotlin.TuplesKt;
import kotlin.collections.MapsKt;

import java.util.HashMap;

/**
 * The ConfirmFragment class represents a fragment for confirming palm scan results.
 *
 * This fragment initializes the view for confirming palm scan results, sets up animations,
 * and handles user interactions, such as navigating to the next scan or allowing the user
 * to retry the scan.
 */
public final class ConfirmFragment extends PalmBaseFragment {

    public HashMap viewCache;

    @Override
    public void initRootView(View rootView) {
        View closeMaskView = rootView.findViewById(R.id.palm_confirm_mask);
        // Scale X comes from getPalmType().sign(), so a negative sign mirrors the close mask
        // horizontally.
        closeMaskView.setScaleX(getPalmType().sign());

        View actionbar = rootView.findViewById(R.id.palm_confirm_actionbar);
        ViewExtensionsKt.slideIn(actionbar);

        rootView.findViewById(R.id.palm_confirm_retry).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                // The retry event is logged before leaving, so it is recorded even though
                // navigation replaces this screen.
                AnalyticsLogger.INSTANCE.logEventMap(
                        "cta_palm",
                        MapsKt.mapOf(TuplesKt.to("action", "retry_confirm"))
                );
                navigateTo(R.id.action_confirm_to_camera);
            }
        });

        // The listener keeps rootView so it can find the OK button again and detach itself on the
        // first tap.
        rootView.findViewById(R.id.palm_confirm_ok).setOnClickListener(new ConfirmOkClickListener(rootView, this));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_palm_confirm, container, false);
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Runs after super.onDestroyView(). Cached views belong to the destroyed hierarchy and
        // must not be handed out once the view is recreated.
        clearCache();
    }

    @Override
    public void clearCache() {
        // The cache may be null, and then there is nothing to clear.
        HashMap hashMap = this.viewCache;
        if (hashMap != null) {
            hashMap.clear();
        }
    }
}
