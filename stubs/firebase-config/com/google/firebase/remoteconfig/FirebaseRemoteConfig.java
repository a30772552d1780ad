// Stand-in for Firebase Remote Config 19.x (not served): no server is fetched from. A fetch succeeds
// with nothing new, so only static values are served (the app sets no in-app defaults).
package com.google.firebase.remoteconfig;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.Collections;
import java.util.Set;

public class FirebaseRemoteConfig {
    private static FirebaseRemoteConfig instance;

    /** The value of a key with no fetched or default value: "", 0, false. */
    private static final FirebaseRemoteConfigValue STATIC_VALUE = new FirebaseRemoteConfigValue() {
        @Override
        public long asLong() {
            return 0L;
        }

        @Override
        public double asDouble() {
            return 0.0;
        }

        @Override
        public String asString() {
            return "";
        }

        @Override
        public boolean asBoolean() {
            return false;
        }
    };

    private FirebaseRemoteConfigSettings settings = new FirebaseRemoteConfigSettings.Builder().build();

    private FirebaseRemoteConfig() {
    }

    public static synchronized FirebaseRemoteConfig getInstance() {
        if (instance == null) instance = new FirebaseRemoteConfig();
        return instance;
    }

    public Task<Void> setConfigSettingsAsync(FirebaseRemoteConfigSettings settings) {
        this.settings = settings;
        return Tasks.forResult(null);
    }

    /** Succeeds with false: nothing new was fetched and activated. */
    public Task<Boolean> fetchAndActivate() {
        return Tasks.forResult(false);
    }

    /** No key has a fetched or default value. */
    public Set<String> getKeysByPrefix(String prefix) {
        return Collections.emptySet();
    }

    public FirebaseRemoteConfigValue getValue(String key) {
        return STATIC_VALUE;
    }
}
