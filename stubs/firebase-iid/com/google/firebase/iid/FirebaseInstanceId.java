// Stand-in for Firebase Instance ID 20.x (not served): a device service. The token is made here, once
// per install, in the format of an FCM token ("<22-char id>:APA91b<134 chars>"); no server hands it
// out. It is kept in a private preferences file of the application when one is running.
package com.google.firebase.iid;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.security.SecureRandom;
import java.util.Base64;

public class FirebaseInstanceId {
    private static FirebaseInstanceId instance;

    private final SecureRandom random = new SecureRandom();
    private String id;
    private String token;

    private FirebaseInstanceId() {
    }

    public static synchronized FirebaseInstanceId getInstance() {
        if (instance == null) instance = new FirebaseInstanceId();
        return instance;
    }

    public Task<InstanceIdResult> getInstanceId() {
        synchronized (this) {
            if (token == null) load();
        }
        final String id = this.id;
        final String token = this.token;
        // The task is already complete when it is returned, unlike the library, whose token
        // request completes later.
        return Tasks.forResult(new InstanceIdResult() {
            @Override
            public String getId() {
                return id;
            }

            @Override
            public String getToken() {
                return token;
            }
        });
    }

    private String randomText(int bytes, int length) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(b).substring(0, length);
    }

    private void load() {
        SharedPreferences prefs = prefs();
        if (prefs != null) {
            id = prefs.getString("id", null);
            token = prefs.getString("token", null);
        }
        if (id == null || token == null) {
            id = randomText(17, 22);
            token = id + ":APA91b" + randomText(101, 134);
            if (prefs != null) prefs.edit().putString("id", id).putString("token", token).apply();
        }
    }

    /** The running application's preferences, or null outside an application. */
    private static SharedPreferences prefs() {
        try {
            Application app = (Application) Class.forName("android.app.ActivityThread")
                    .getMethod("currentApplication").invoke(null);
            return app == null ? null : app.getSharedPreferences("firebase-iid-stub", Context.MODE_PRIVATE);
        } catch (ReflectiveOperationException | RuntimeException e) {
            return null;
        }
    }
}
