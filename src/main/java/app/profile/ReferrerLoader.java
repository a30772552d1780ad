/*
 * Starts a one-off install-referrer lookup unless the profile already has a referrer. The
 * connection opens on a pooled background thread, and its result arrives later through
 * ReferrerListener.
 */
package app.profile;

import com.android.installreferrer.api.InstallReferrerClient;
import com.mivelor.zodiac.ZodiacApp;

import java.util.concurrent.Executors;

public final class ReferrerLoader {
    public final void requestReferrer() {
        UserProfile userProfile = UserProfile.INSTANCE;
        if (userProfile.getReferrer() != null)
            return;

        // Exceptions thrown while building or connecting the client are caught and dropped, so a
        // failed lookup leaves the referrer unset.
        Executors.newCachedThreadPool().execute(new Runnable() {
            @Override
            public final void run() {
                try {
                    ReferrerLoader.this.connect();
                } catch (Exception ex) {
                }
            }
        });
    }

    public final void connect()
    {
        // initiate referrer client
        InstallReferrerClient client = InstallReferrerClient.newBuilder(ZodiacApp.Companion.getInstance().getApplicationContext()).build();

        // start connection
        client.startConnection(new ReferrerListener(client));
    }


}
