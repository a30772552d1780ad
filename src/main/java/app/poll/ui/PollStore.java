/*
 * Keeps poll state in Prefs: the set of viewed poll ids as one comma-joined string, and a map of
 * vote counts keyed by string as Gson JSON. getVotes and setVotes pass through parseVotes and
 * serializeVotes, with PollVotesTypeToken giving Gson the Map<String, Integer> type; INSTANCE
 * holds no state, so each call reads or writes storage directly.
 */
package app.poll.ui;

import com.google.gson.Gson;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public final class PollStore
    {
    public static final PollStore INSTANCE = new PollStore();

    // Leftover default value; the result is not used.
    static {
        new LinkedHashMap<>();
    }

    public final Map<String, Integer> parseVotes(final String s) {
        Map map;
        try {
            final Object convert = new Gson().fromJson(s, new PollVotesTypeToken().getType());
            Intrinsics.checkNotNullExpressionValue(convert, "Gson().fromJson(data, ob\u2026<String, Int>>() {}.type)");
            map = (Map)convert;
        }
        catch (Exception ex) {
            // Malformed or missing JSON (a null default makes Gson return null, which fails the
            // check above) yields a fresh mutable empty map.
            map = new LinkedHashMap();
        }
        return map;
    }

    public final String serializeVotes(final Map<String, Integer> map) {
        String s = null;
        try {
            s = new Gson().toJson(map);
        }
        catch (Exception ex) {
        }
        return s;
    }

    public final Set<String> getViewedIds() {
        final String string = com.pixplicity.easyprefs.library.Prefs.getString("poll_viewed", "");
        Intrinsics.checkNotNullExpressionValue(string, "Prefs.getString(KEY_VIEWED, \"\")");
        // Splits on every comma with no limit and copies into a mutable set, so "a,b,a" gives {a,
        // b}.
        return CollectionsKt.toMutableSet(StringsKt.split(string, new String[] { "," }, false, 0));
    }

    public final Map<String, Integer> getVotes() {
        return parseVotes(com.pixplicity.easyprefs.library.Prefs.getString("poll_voted", null));
    }

    public final void setViewedIds(final Set<String> set) {
        // A limit of -1 means no truncation, so the "..." marker is never applied; a null set
        // stores null.
        com.pixplicity.easyprefs.library.Prefs.putString("poll_viewed", (set != null) ? CollectionsKt.joinToString(set, ",", "", "", -1, "...", null) : null);
    }

    public final void setVotes(final Map<String, Integer> map) {
        Intrinsics.checkNotNullParameter(map, "value");
        com.pixplicity.easyprefs.library.Prefs.putString("poll_voted", this.serializeVotes(map));
    }
}
