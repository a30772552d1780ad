/*
 * Reads and writes the stored consent status name and the free-user flag in the Prefs store that
 * AdManager.initialize builds. Consent is null until it is set, and the free-user flag defaults to
 * true.
 */
package ads.core;

import com.pixplicity.easyprefs.library.Prefs;

public final class ConsentPrefs {
	public static final ConsentPrefs INSTANCE = new ConsentPrefs();
	private ConsentPrefs() {
	}

	public final String getConsent() {
		return Prefs.getString("gdpr_consent", null);
	}

	public final void setConsent(String value) {
		Prefs.putString("gdpr_consent", value);
	}

	public final boolean isFreeUser() {
		return Prefs.getBoolean("gdpr_free", true);
	}

	public final void setFreeUser(boolean value) {
		Prefs.putBoolean("gdpr_free", value);
	}
}
