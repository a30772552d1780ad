/*
 * Stores palm settings in key-value preferences through the Prefs library: the chosen Hand as its
 * enum constant name, a map of PalmType to LineType as Gson JSON, and a flag for whether the DIY
 * dialog was shown. Pattern reads go through parsePatterns and writes through serializePatterns,
 * which use PatternTypeToken so Gson can rebuild the generic map type. INSTANCE is the shared
 * access point; the object holds no state of its own, so every getter reads the stored value
 * fresh.
 */
package app.palm;

import com.google.gson.Gson;

import kotlin.collections.MapsKt;

import kotlin.jvm.internal.Intrinsics;

import java.util.Map;

public final class PalmPrefs {
    public static final PalmPrefs INSTANCE = new PalmPrefs();

    // Default values; the results are not used.
    static {
        final Map<PalmType, LineType> DefaultSavedPatterns = MapsKt.emptyMap();
        final Hand DefaultSavedType = Hand.DOMINANT;
    }

    /**
     * Any exception from parsing or from the check on the result is caught, so malformed JSON
     * falls back to MapsKt.emptyMap() instead of propagating.
     */
    public final Map<PalmType, LineType> parsePatterns(final String data) {
        Map<PalmType, LineType> map;
        try {
            // The token subclass keeps the full Map<PalmType, LineType> type at runtime, which a
            // plain Map.class would lose.
            final Object fromJson = new Gson().fromJson(data, new PatternTypeToken().getType());
            Intrinsics.checkNotNullExpressionValue(fromJson, "Gson().fromJson(data, ob\u2026LinePattern?>>() {}.type)");
            map = (Map)fromJson;
        }
        catch (Exception ex) {
            map = MapsKt.emptyMap();
        }
        return map;
    }

    /**
     * Returns null when Gson throws, and setSavedPatterns then stores that null under the patterns
     * key.
     */
    public final String serializePatterns(final Map<PalmType, ? extends LineType> map) {
        String s = null;
        try {
            s = new Gson().toJson(map);
        }
        catch (Exception ex) {
        }
        return s;
    }

    public final Hand getSavedType() {
        String saved = com.pixplicity.easyprefs.library.Prefs.getString("palm_saved_type", Hand.DOMINANT.name());
        Intrinsics.checkNotNullExpressionValue(saved, "Prefs.getString(KEY_SAVE\u2026TYPE, Palm.DOMINANT.name)");
        // valueOf needs the stored text to match a constant name exactly; the default makes a
        // missing key yield DOMINANT.
        return Hand.valueOf(saved);
    }

    public final Map<PalmType, LineType> getSavedPatterns() {
        // With no saved key the default null reaches Gson, which returns null for null input; the
        // not-null check then throws and parsePatterns returns an empty map.
        return parsePatterns(com.pixplicity.easyprefs.library.Prefs.getString("palm_saved_patterns", null));
    }

    public final boolean isDiyDialogShown() {
        return com.pixplicity.easyprefs.library.Prefs.getBoolean("palm_is_diy_dialog_shown", false);
    }

    public final void setDiyDialogShown(final boolean shown) {
        com.pixplicity.easyprefs.library.Prefs.putBoolean("palm_is_diy_dialog_shown", shown);
    }

    public final void setSavedType(final Hand value) {
        Intrinsics.checkNotNullParameter(value, "value");
        com.pixplicity.easyprefs.library.Prefs.putString("palm_saved_type", value.name());
    }

    public final void setSavedPatterns(final Map<PalmType, ? extends LineType> map) {
        Intrinsics.checkNotNullParameter(map, "value");
        com.pixplicity.easyprefs.library.Prefs.putString("palm_saved_patterns", this.serializePatterns(map));
    }
}
