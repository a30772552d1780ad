/*
 * Consent-service callback that records the outcome in ConsentPrefs. requestConsentUpdate creates
 * it with the ConsentInformation it queries.
 */
package ads.core;

import com.google.ads.consent.ConsentInfoUpdateListener;
import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;

import kotlin.jvm.internal.Intrinsics;

public final class ConsentUpdateListener implements ConsentInfoUpdateListener {

	public final ConsentInformation information;

	@Override
	public void onConsentInfoUpdated(ConsentStatus consentStatus) {
		Intrinsics.checkNotNullParameter(consentStatus, "consentStatus");
		if (this.information.isRequestLocationInEeaOrUnknown()) {
			// The status is stored before the switch, so an UNKNOWN status is saved as UNKNOWN
			// even though the branch below treats the user as non-personalized.
			ConsentPrefs.INSTANCE.setConsent(consentStatus.name());
			switch (consentStatus) {
				case PERSONALIZED:
					// Once consent is stored, isPersonalizedAllowed returns this flag, so
					// PERSONALIZED allows personalized ads and NON_PERSONALIZED does not.
					ConsentPrefs.INSTANCE.setFreeUser(true);
					break;
				case NON_PERSONALIZED:
					ConsentPrefs.INSTANCE.setFreeUser(false);
					break;
				default:
					// Any other status, such as UNKNOWN, is reported back to the service as
					// NON_PERSONALIZED, and the user is marked as not free.
					this.information.setConsentStatus(ConsentStatus.NON_PERSONALIZED);
					ConsentPrefs.INSTANCE.setFreeUser(false);
			}
		}
		else {
			// When isRequestLocationInEeaOrUnknown() is false, the user is recorded as PERSONALIZED and free.
			ConsentPrefs.INSTANCE.setConsent(ConsentStatus.PERSONALIZED.name());
			ConsentPrefs.INSTANCE.setFreeUser(true);
		}

	}

	@Override
	public void onFailedToUpdateConsentInfo(String errorDescription) {
		Intrinsics.checkNotNullParameter(errorDescription, "errorDescription");
		// Consent stays null here, so the next requestConsentUpdate asks again, and
		// isPersonalizedAllowed keeps using the timezone check.
		ConsentPrefs.INSTANCE.setFreeUser(true);
	}

	public ConsentUpdateListener(ConsentInformation information) {
		super();
		this.information = information;
	}
}
