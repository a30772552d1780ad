// Stand-in for the Google Consent SDK 1.0.x (not served): no consent server is asked; the status stays
// UNKNOWN until the app sets one. The request location counts as unknown, which the SDK treats like
// the EEA, so callers go on to set NON_PERSONALIZED.
package com.google.ads.consent;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class ConsentInformation {
    private static ConsentInformation instance;

    private final Handler main = new Handler(Looper.getMainLooper());
    private volatile ConsentStatus consentStatus = ConsentStatus.UNKNOWN;

    private ConsentInformation() {
    }

    public static synchronized ConsentInformation getInstance(Context context) {
        if (instance == null) instance = new ConsentInformation();
        return instance;
    }

    /** The listener hears the current status (UNKNOWN at first) on the main thread. */
    public void requestConsentInfoUpdate(String[] publisherIds, final ConsentInfoUpdateListener listener) {
        // publisherIds is ignored; the real SDK sends the ids with its request.
        main.post(() -> listener.onConsentInfoUpdated(consentStatus));
    }

    public boolean isRequestLocationInEeaOrUnknown() {
        return true;
    }

    public void setConsentStatus(ConsentStatus consentStatus) {
        this.consentStatus = consentStatus;
    }
}
