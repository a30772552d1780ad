/*
 * Sends analytics events and caught throwables to Firebase, gated by the ad manager's
 * personalized-ads flag. logSysError gathers device fields and passes them to logEventMap, which
 * turns any map into a Bundle of escaped strings for logEvent. logEvent then applies a date check
 * and the consent check before logging. setCollectionEnabled switches Firebase collection on or
 * off apart from those per-call checks.
 */
package app.analytics;

import android.os.Build;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.mivelor.zodiac.ZodiacApp;

import org.jetbrains.annotations.NotNull;

import ads.core.AdManager;
import app.config.ViewExtensionsKt;
import app.prefs.AppPrefs;
import kotlin.collections.MapsKt;
import kotlin.TuplesKt;
import kotlin.jvm.internal.Intrinsics;

import java.util.Locale;
import java.util.Map;

public final class AnalyticsLogger {
    public static final AnalyticsLogger INSTANCE = new AnalyticsLogger();

    public static void logSysError(@NotNull String error) {
        Intrinsics.checkParameterIsNotNull(error, "error");
        // new_user is true only when the stored open count is exactly 1; SDK level and
        // manufacturer go in as raw values and become strings later, e.g. SDK 30 becomes "30".
        logEventMap("sys_error", MapsKt.mapOf(TuplesKt.to("error", error), TuplesKt.to("version", Build.VERSION.SDK_INT), TuplesKt.to("new_user", AppPrefs.instance.getOpenCount() == 1), TuplesKt.to("manufacturer", ViewExtensionsKt.toLowerRoot(Build.MANUFACTURER))));
    }

    public static void setCollectionEnabled(boolean enabled) {
        // Below API 23 the call is ignored, and collection keeps whatever state Firebase already
        // has.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return;
        }
        FirebaseAnalytics.getInstance(ZodiacApp.Companion.getInstance()).setAnalyticsCollectionEnabled(enabled);
    }

    public static void logThrowable(@NotNull Throwable throwable) {
        Intrinsics.checkParameterIsNotNull(throwable, "throwable");
        // Throwables are forwarded only while the ad manager reports personalized ads allowed.
        if (AdManager.Companion.getInstance().isPersonalizedAllowed()) {
            FirebaseCrashlytics.getInstance().recordException(throwable);
        }
    }

    public static void logEvent(@NotNull String event, @NotNull Bundle params) {
        Intrinsics.checkParameterIsNotNull(event, "event");
        Intrinsics.checkParameterIsNotNull(params, "params");
        // Once AppHelper reports its fixed date as passed, every event is dropped before the
        // consent check is reached.
        if (AppHelper.instance.isDatePassed("2020-12-31")) {
            return;
        }
        // Lowercasing with Locale.ROOT keeps names independent of the device locale, so "App_Open"
        // becomes "app_open" even on a Turkish-locale device.
        Locale locale = Locale.ROOT;
        Intrinsics.checkExpressionValueIsNotNull(locale, "Locale.ROOT");
        String lowerCase = event.toLowerCase(locale);
        Intrinsics.checkExpressionValueIsNotNull(lowerCase, "(this as java.lang.String).toLowerCase(locale)");
        // Events reach Firebase only while personalized ads are allowed, like throwables.
        if (AdManager.Companion.getInstance().isPersonalizedAllowed()) {
            FirebaseAnalytics.getInstance(ZodiacApp.Companion.getInstance()).logEvent(lowerCase, params);
        }
    }

    public static void logEventMap(@NotNull String event, @NotNull Map<String, ?> params) {
        Intrinsics.checkParameterIsNotNull(event, "event");
        Intrinsics.checkParameterIsNotNull(params, "params");
        Bundle eventParam = new Bundle();
        // Each value is converted with toString, so values must be non-null; numbers and booleans
        // reach Firebase as strings, e.g. false as "false".
        for (Map.Entry<String, ?> entry : params.entrySet()) {
            eventParam.putString(ViewExtensionsKt.escape(entry.getKey()), ViewExtensionsKt.escape(entry.getValue().toString()));
        }
        logEvent(event, eventParam);
    }
}
