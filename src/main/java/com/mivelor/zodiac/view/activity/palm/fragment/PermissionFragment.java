/*
 * Gates the palm camera behind runtime permissions. When the root view is set up, the retry dialog
 * is hidden and the fragment either goes straight to the camera if every configured permission is
 * already granted, or asks for them under request code 9001. The result callback navigates to the
 * camera on a grant, or logs the denial and fades the dialog in. The dialog's retry button fades
 * it out again and repeats the same request, so the loop continues until the user grants or
 * leaves.
 */
package com.mivelor.zodiac.view.activity.palm.fragment;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.content.ContextCompat;

import app.analytics.AnalyticsLogger;

import app.palm.PalmScannerConfig;
import app.palm.ViewExtensionsKt;

import com.mivelor.zodiac.R;

import kotlin.TuplesKt;
import kotlin.Unit;
import kotlin.collections.MapsKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.DefaultConstructorMarker;

import java.util.HashMap;

public final class PermissionFragment extends PalmBaseFragment {

    /**
     * Holds the permission check as a static, so it can run without a fragment instance.
     */
    public static final Companion companion = new Companion(null);
    public HashMap viewCache;

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // 9001 is the code that requestPermissions passes, so answers to any other request code
        // are ignored here.
        if (requestCode != 9001) return;

        // An empty result array, as with an interrupted request, counts as denied. Only the first
        // permission's result is checked.
        boolean denied = grantResults.length == 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED;
        if (!denied) {
            PermissionFragment.this.navigateTo(R.id.action_permission_to_camera);
        } else {
            AnalyticsLogger.INSTANCE.logEventMap(
                    "cta_palm",
                    MapsKt.mapOf(TuplesKt.to("action", "denied"))
            );

            // getView() is null once the view has been destroyed; a late denial is then logged but
            // no dialog is shown.
            View view = PermissionFragment.this.getView();
            if (view != null) {
                View dialog = view.findViewById(R.id.palm_permission_dialog);
                if (dialog != null) {
                    ViewExtensionsKt.fadeIn$default(dialog, 0.0F, 0L, null, 7, null);
                }
            }
        }
    }

    @Override
    public void initRootView(View rootView) {
        View dialog = rootView.findViewById(R.id.palm_permission_dialog);

        // The dialog starts hidden and appears only after a denial.
        ViewExtensionsKt.hide(dialog);
        rootView.findViewById(R.id.palm_permission_retry).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View it) {
                // The dialog is hidden when its fade-out ends, but the new permission request
                // below starts at once rather than waiting for the fade.
                ViewExtensionsKt.fadeOut$default(
                        dialog,
                        0L,
                        new Function0<Unit>() {
                            @Override
                            public Unit invoke() {
                                dialog();
                                return Unit.INSTANCE;
                            }

                            public final void dialog() {
                                ViewExtensionsKt.hide(dialog);
                            }
                        },
                        1,
                        null
                );
                PermissionFragment.launchPermissionRequest(PermissionFragment.this);
            }
        });

        PermissionFragment.Companion companion = PermissionFragment.companion;
        Context context = this.requireContext();

        // When everything is already granted, no system prompt appears and the fragment navigates
        // immediately; otherwise the answer comes back through onRequestPermissionsResult.
        if (!companion.hasPermissions(context)) {
            requestPermissions();
        } else {
            navigateTo(R.id.action_permission_to_camera);
        }
    }

    public final void requestPermissions() {
        requestPermissions(PalmScannerConfig.getPermissions(), 9001);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View modernView = inflater.inflate(R.layout.fragment_palm_permission, container, false);
        return modernView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        clearCache();
    }

    @Override
    public void clearCache() {
        HashMap hashMap = viewCache;
        if (hashMap != null) {
            hashMap.clear();
        }
    }

    /**
     * Static entry point that the retry listener uses to start a new request.
     */
    public static final void launchPermissionRequest(PermissionFragment fragment) {
        fragment.requestPermissions();
    }

    public static final class Companion {

        public Companion() {
        }

        /**
         * checkSelfPermission returns 0 (PERMISSION_GRANTED) only for a granted permission, so the
         * loop returns false at the first one not granted. An empty permission list returns true.
         */
        public final boolean hasPermissions(Context context) {
            for (String permission : PalmScannerConfig.getPermissions()) {
                int policy = ContextCompat.checkSelfPermission(context, permission);
                if (policy != 0) {
                    return false;
                }
            }

            return true;
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }
    }
}
