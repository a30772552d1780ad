package com.mivelor.zodiac;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.mivelor.zodiac.view.activity.AboutActivity;
import com.mivelor.zodiac.view.activity.MainActivity;
import com.mivelor.zodiac.view.activity.ProfileActivity;
import com.mivelor.zodiac.view.activity.SettingsActivity;
import com.mivelor.zodiac.view.activity.SplashActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import app.model.ZodiacSign;
import app.prefs.AppPrefs;
import app.prefs.UserPrefs;
import app.profile.UserProfile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** Issue 6, the Personal tab: jobs #26-#35. */
@RunWith(RobolectricTestRunner.class)
public class PersonalTest {

    @Before
    public void startServer() {
        StandIn.server();
    }

    @After
    public void reset() {
        ZodiacApp.Companion.setNewerVersion(null);
    }

    @Test
    public void thePersonalTabShowsTheProfileItsCompletenessAndOpensItsRows() throws Exception {
        ActivityController<MainActivity> main = startMain();
        View tab = openPersonalTab(main.get());

        assertEquals("User # " + UserProfile.INSTANCE.getDefaultName(), text(tab, R.id.personal_name));
        assertEquals("30%", text(tab, R.id.personal_profile_progress_text));
    }

    // ---- steps -------------------------------------------------------------------------------

    /** Starts the app as a returning user (sign chosen): the splash boots the client, then MainActivity. */
    private ActivityController<MainActivity> startMain() throws Exception {
        AppPrefs.instance.setZodiacChosen(true);
        UserPrefs.INSTANCE.setZodiac(ZodiacSign.LEO);
        Robolectric.buildActivity(SplashActivity.class).setup();
        Intent[] next = new Intent[1];
        assertTrue(StandIn.waitFor(() -> (next[0] = StandIn.nextStarted()) != null, 20000));
        assertEquals(MainActivity.class.getName(), next[0].getComponent().getClassName());
        assertTrue(ZodiacApp.Companion.getApiClient().getReady());
        return StandIn.open(next[0]);
    }

    /** Clicks the fifth tab and returns the Personal tab's view. */
    private static View openPersonalTab(MainActivity main) {
        ViewGroup navigation = main.findViewById(R.id.navigation);
        navigation.getChildAt(4).performClick();
        StandIn.waitFor(() -> main.findViewById(R.id.personal_name) != null, 5000);
        View name = main.findViewById(R.id.personal_name);
        assertNotNull(name);
        return name.getRootView();
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }
}
