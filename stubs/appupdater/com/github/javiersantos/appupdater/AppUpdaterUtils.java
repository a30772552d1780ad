// Stand-in for AppUpdater 2.7 (not served): no store is asked; the check reports the installed
// version as the latest, with no update available, unless a test's own call to
// AppUpdaterUtils.Stub.setStoreVersion(...) sets the version the store has.
package com.github.javiersantos.appupdater;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;

import com.github.javiersantos.appupdater.enums.AppUpdaterError;
import com.github.javiersantos.appupdater.enums.UpdateFrom;
import com.github.javiersantos.appupdater.objects.Update;

public class AppUpdaterUtils {

    public interface UpdateListener {
        void onSuccess(Update update, Boolean isUpdateAvailable);

        void onFailed(AppUpdaterError error);
    }

    /** The test hook: the version the store has. Nothing in the app calls it. */
    public static final class Stub {
        private static volatile String storeVersion;

        private Stub() {
        }

        /** Sets the store's version; null leaves the installed version as the latest. */
        public static void setStoreVersion(String version) {
            storeVersion = version;
        }
    }

    private final Context context;
    private UpdateListener listener;

    public AppUpdaterUtils(Context context) {
        this.context = context;
    }

    /**
     * The source is ignored here, while the library uses it to choose which store or feed to
     * check.
     */
    public AppUpdaterUtils setUpdateFrom(UpdateFrom updateFrom) {
        return this;
    }

    public AppUpdaterUtils withListener(UpdateListener listener) {
        this.listener = listener;
        return this;
    }

    /**
     * The listener hears onSuccess on the main thread: the store's version, and whether it is newer
     * than the installed one (compared number by number), or the installed version and false.
     */
    public void start() {
        if (listener == null) throw new IllegalArgumentException("You must provide a valid listener for the AppUpdater.");
        final UpdateListener l = listener;
        String version;
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            version = info.versionName != null ? info.versionName : "0.0.0.0";
        } catch (PackageManager.NameNotFoundException e) {
            version = "0.0.0.0";
        }
        // onFailed is never called here, even offline, and no release notes or download link are
        // found.
        final String store = Stub.storeVersion;
        final Update update = new Update(store != null ? store : version);
        final boolean newer = store != null && isNewer(store, version);
        new Handler(Looper.getMainLooper()).post(() -> l.onSuccess(update, newer));
    }

    private static boolean isNewer(String latest, String installed) {
        String[] a = latest.split("\\."), b = installed.split("\\.");
        for (int i = 0; i < Math.max(a.length, b.length); i++) {
            int x = i < a.length ? number(a[i]) : 0, y = i < b.length ? number(b[i]) : 0;
            if (x != y) return x > y;
        }
        return false;
    }

    private static int number(String part) {
        String digits = part.replaceAll("\\D.*", "");
        return digits.isEmpty() ? 0 : Integer.parseInt(digits);
    }
}
