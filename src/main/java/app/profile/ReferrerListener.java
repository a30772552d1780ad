/*
 * Receives the result of an install-referrer connection and, on an OK response, reads the referrer
 * string into UserProfile. Every other response code and a service disconnect are ignored, with no
 * retry.
 */
package app.profile;

import com.android.installreferrer.api.InstallReferrerClient;
import com.android.installreferrer.api.InstallReferrerStateListener;
import com.android.installreferrer.api.ReferrerDetails;

public final class ReferrerListener implements InstallReferrerStateListener {
    public final InstallReferrerClient client;

    public ReferrerListener(InstallReferrerClient client) {
        this.client = client;
    }

    @Override
    public void onInstallReferrerSetupFinished(int responseCode) {
        switch (responseCode) {
            case InstallReferrerClient.InstallReferrerResponse.OK:
                // all OK; extract the install referrer from the response
                try {
                    // Any exception while reading the details is swallowed, which leaves the
                    // profile's referrer unset.
                    ReferrerDetails response = client.getInstallReferrer();
                    UserProfile.INSTANCE.setInstallReferrer(response.getInstallReferrer());
                } catch (Exception ex) {
                }

                break;
        }
    }

    @Override
    public void onInstallReferrerServiceDisconnected() {
    }
}
