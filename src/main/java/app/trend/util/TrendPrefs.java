/*
 * Keeps two sets of trend ids, viewed and posted, in shared preferences as comma-joined strings
 * under separate keys. Getters split the stored string into a new mutable set, and setters join a
 * set back into a string. To change a set, callers must read it, modify it and write it back
 * whole.
 */
package app.trend.util;

import com.pixplicity.easyprefs.library.Prefs;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

import java.util.List;
import java.util.Set;

public final class TrendPrefs {

    public static final TrendPrefs instance = new TrendPrefs();

    private static final String KEY_VIEWED = "trend_viewed";
    private static final String KEY_POSTED = "trend_posted";

    public final Set<String> getPostedIds() {
        String joined = Prefs.getString(KEY_POSTED, "");
        Intrinsics.checkNotNullExpressionValue(joined, "Prefs.getString(KEY_POSTED, \"\")");
        // Splits on commas with no limit. Duplicates collapse in the set, so "a,b,a" gives {a, b}.
        // An id that itself contains a comma would come back as two ids.
        List<String> ids = StringsKt.split(joined, new String[]{","}, false, 0);
        return CollectionsKt.toMutableSet(ids);
    }

    public final Set<String> getViewedIds() {
        String joined = Prefs.getString(KEY_VIEWED, "");
        Intrinsics.checkNotNullExpressionValue(joined, "Prefs.getString(KEY_VIEWED, \"\")");
        List<String> ids = StringsKt.split(joined, new String[]{","}, false, 0);
        return CollectionsKt.toMutableSet(ids);
    }

    public final void setPostedIds(Set<String> value) {
        // A limit of -1 writes every id without truncation. A null set passes null straight to
        // Prefs.putString.
        String joined = value != null ? CollectionsKt.joinToString(value, ",", "", "", -1, "...", null) : null;
        Prefs.putString(KEY_POSTED, joined);
    }

    public final void setViewedIds(Set<String> value) {
        String joined = value != null ? CollectionsKt.joinToString(value, ",", "", "", -1, "...", null) : null;
        Prefs.putString(KEY_VIEWED, joined);
    }

}
