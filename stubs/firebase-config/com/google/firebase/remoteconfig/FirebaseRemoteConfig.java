// Stand-in for Firebase Remote Config 19.x (not served): no server is fetched from. A fetch brings the
// values that a test's own call to Stub.setValues published, as the console would; with none published
// it succeeds with nothing new, so only static values are served (the app sets no in-app defaults).
package com.google.firebase.remoteconfig;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Pattern;

public class FirebaseRemoteConfig {
    private static FirebaseRemoteConfig instance;

    /** The console: the values published for the next fetch. */
    public static final class Stub {
        private static final Map<String, String> published = new LinkedHashMap<>();

        private Stub() {
        }

        /** Replaces the published values (key to its string value); null or empty publishes none. */
        public static void setValues(Map<String, String> values) {
            synchronized (published) {
                published.clear();
                if (values != null) published.putAll(values);
            }
        }

        static Map<String, String> snapshot() {
            synchronized (published) {
                return new LinkedHashMap<>(published);
            }
        }
    }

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

    private static final Pattern TRUE = Pattern.compile("^(1|true|t|yes|y|on)$", Pattern.CASE_INSENSITIVE);
    private static final Pattern FALSE = Pattern.compile("^(0|false|f|no|n|off|)$", Pattern.CASE_INSENSITIVE);

    /** A fetched value, converted as the library converts one; a value of another type throws IllegalArgumentException. */
    private static FirebaseRemoteConfigValue remote(final String value) {
        return new FirebaseRemoteConfigValue() {
            @Override
            public long asLong() {
                return Long.parseLong(value.trim());
            }

            @Override
            public double asDouble() {
                return Double.parseDouble(value.trim());
            }

            @Override
            public String asString() {
                return value;
            }

            @Override
            public boolean asBoolean() {
                if (TRUE.matcher(value.trim()).matches()) return true;
                if (FALSE.matcher(value.trim()).matches()) return false;
                throw new IllegalArgumentException("[Value: " + value + "] cannot be interpreted as a boolean.");
            }
        };
    }

    private FirebaseRemoteConfigSettings settings = new FirebaseRemoteConfigSettings.Builder().build();
    private Map<String, String> active = Collections.emptyMap();

    private FirebaseRemoteConfig() {
    }

    public static synchronized FirebaseRemoteConfig getInstance() {
        if (instance == null) instance = new FirebaseRemoteConfig();
        return instance;
    }

    /**
     * The settings are stored but nothing reads them, so fetchAndActivate never waits out the
     * minimum fetch interval, unlike the library, which serves the cached fetch until that
     * interval has passed.
     */
    public Task<Void> setConfigSettingsAsync(FirebaseRemoteConfigSettings settings) {
        this.settings = settings;
        return Tasks.forResult(null);
    }

    /** Fetches the published values and activates them; succeeds with true when they differ from the active ones. */
    public synchronized Task<Boolean> fetchAndActivate() {
        Map<String, String> fetched = Stub.snapshot();
        boolean changed = !fetched.equals(active);
        active = fetched;
        // The task is already complete when it is returned, unlike the library, where the fetch is
        // a network call whose task completes later.
        return Tasks.forResult(changed);
    }

    /** The active keys that start with the prefix. */
    public synchronized Set<String> getKeysByPrefix(String prefix) {
        Set<String> keys = new TreeSet<>();
        for (String key : active.keySet()) if (key.startsWith(prefix == null ? "" : prefix)) keys.add(key);
        return keys;
    }

    public synchronized FirebaseRemoteConfigValue getValue(String key) {
        String value = active.get(key);
        return value == null ? STATIC_VALUE : remote(value);
    }
}
