// Stand-in for AppUpdater 2.7 (not served): no store is asked; the check reports the installed
// version as the latest, with no update available.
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

    private final Context context;
    private UpdateListener listener;

    public AppUpdaterUtils(Context context) {
        this.context = context;
    }

    public AppUpdaterUtils setUpdateFrom(UpdateFrom updateFrom) {
        return this;
    }

    public AppUpdaterUtils withListener(UpdateListener listener) {
        this.listener = listener;
        return this;
    }

    /** The listener hears onSuccess(installed version, false) on the main thread. */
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
        final Update update = new Update(version);
        new Handler(Looper.getMainLooper()).post(() -> l.onSuccess(update, false));
    }
}
