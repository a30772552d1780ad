// Stand-in for easyprefs 1.9 (not served): a small working replacement, static access to one
// SharedPreferences file that Prefs.Builder picks (the default preferences with
// setUseDefaultSharedPreference(true), else the named file, else "<package>").
package com.pixplicity.easyprefs.library;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Only getters and putters for String, int, boolean and long exist here. The library's float,
 * double and string-set calls, and its remove, contains and clear, are absent.
 */
public final class Prefs {
    private static volatile SharedPreferences prefs;

    private Prefs() {
    }

    private static SharedPreferences prefs() {
        SharedPreferences p = prefs;
        if (p == null) throw new IllegalStateException("Prefs class not correctly instantiated. Please call Prefs.Builder...build() in the Application class onCreate.");
        return p;
    }

    public static String getString(String key, String defValue) {
        return prefs().getString(key, defValue);
    }

    /** A null value removes the key. */
    public static void putString(String key, String value) {
        prefs().edit().putString(key, value).apply();
    }

    public static int getInt(String key, int defValue) {
        return prefs().getInt(key, defValue);
    }

    public static void putInt(String key, int value) {
        prefs().edit().putInt(key, value).apply();
    }

    public static boolean getBoolean(String key, boolean defValue) {
        return prefs().getBoolean(key, defValue);
    }

    public static void putBoolean(String key, boolean value) {
        prefs().edit().putBoolean(key, value).apply();
    }

    public static long getLong(String key, long defValue) {
        return prefs().getLong(key, defValue);
    }

    public static void putLong(String key, long value) {
        prefs().edit().putLong(key, value).apply();
    }

    public static final class Builder {
        private Context context;
        private int mode = Context.MODE_PRIVATE;
        private String prefsName;
        private boolean useDefault;

        public Builder setContext(Context context) {
            this.context = context;
            return this;
        }

        public Builder setMode(int mode) {
            this.mode = mode;
            return this;
        }

        public Builder setPrefsName(String prefsName) {
            this.prefsName = prefsName;
            return this;
        }

        public Builder setUseDefaultSharedPreference(boolean useDefault) {
            this.useDefault = useDefault;
            return this;
        }

        public void build() {
            if (context == null) throw new RuntimeException("Context not set, please set context before building the Prefs instance.");
            String name;
            if (useDefault) name = context.getPackageName() + "_preferences";
            else if (prefsName != null && !prefsName.isEmpty()) name = prefsName;
            else name = context.getPackageName();
            prefs = context.getApplicationContext() != null
                    ? context.getApplicationContext().getSharedPreferences(name, mode)
                    : context.getSharedPreferences(name, mode);
        }
    }
}
