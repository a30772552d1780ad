// Stand-in for the Google Consent SDK 1.0.x (not served): no consent server is asked; the status stays
// UNKNOWN until the app sets one.
package com.google.ads.consent;

public interface ConsentInfoUpdateListener {
    void onConsentInfoUpdated(ConsentStatus consentStatus);

    void onFailedToUpdateConsentInfo(String reason);
}
