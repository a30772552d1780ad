package app.palm;

import com.google.gson.Gson;

import i.p.c0;

import i.u.d.i_2;

import java.util.Map;

public final class PalmPrefs {
    public static final PalmPrefs INSTANCE = new PalmPrefs();

    // Default values; the results are not used.
    static {
        final Map<PalmType, LinePattern> DefaultSavedPatterns = c0.e();
        final Palm DefaultSavedType = Palm.DOMINANT;
    }

    /**
     * Any exception from parsing or from the check on the result is caught, so malformed JSON
     * falls back to c0.e() instead of propagating.
     */
    public final Map<PalmType, LinePattern> parsePatterns(final String data) {
        Map<PalmType, LinePattern> map;
        try {
            // The token keeps the generic key and value types, so Gson can build PalmType keys,
            // which a plain Map.class would not allow.
            final Object fromJson = new Gson().fromJson(data, new PatternTypeToken().getType());
            i_2.e(fromJson, "Gson().fromJson(data, ob\u2026LinePattern?>>() {}.type)");
            map = (Map)fromJson;
        }
        catch (Exception ex) {
            map = c0.e();
        }
        return map;
    }

    /**
     * Returns null when Gson throws, and setSavedPatterns stores that null unchanged.
     */
    public final String serializePatterns(final Map<PalmType, ? extends LinePattern> map) {
        String s = null;
        try {
            s = new Gson().toJson(map);
        }
        catch (Exception ex) {
        }
        return s;
    }

    public final Palm getSavedType() {
        String saved = c.m.a.a.a_2.f("palm_saved_type", Palm.DOMINANT.name());
        i_2.e(saved, "Prefs.getString(KEY_SAVE\u2026TYPE, Palm.DOMINANT.name)");
        // valueOf throws IllegalArgumentException if the stored name matches no Palm constant, and
        // nothing here catches it.
        return Palm.valueOf(saved);
    }

    public final Map<PalmType, LinePattern> getSavedPatterns() {
        return parsePatterns(c.m.a.a.a_2.f("palm_saved_patterns", null));
    }

    public final boolean isDiyDialogShown() {
        return c.m.a.a.a_2.b("palm_is_diy_dialog_shown", false);
    }

    public final void setDiyDialogShown(final boolean shown) {
        c.m.a.a.a_2.h("palm_is_diy_dialog_shown", shown);
    }

    public final void setSavedType(final Palm value) {
        i_2.f(value, "value");
        c.m.a.a.a_2.k("palm_saved_type", value.name());
    }

    public final void setSavedPatterns(final Map<PalmType, ? extends LinePattern> map) {
        i_2.f(map, "value");
        c.m.a.a.a_2.k("palm_saved_patterns", this.serializePatterns(map));
    }
}
