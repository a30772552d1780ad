package com.mivelor.zodiac;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.mivelor.zodiac.model.Counter;
import com.mivelor.zodiac.model.article.Post;
import com.mivelor.zodiac.view.activity.MainActivity;
import com.mivelor.zodiac.view.activity.SplashActivity;
import com.mivelor.zodiac.view.activity.ZodiacActivity;
import com.mivelor.zodiac.view.activity.article.ArticleActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;

import app.analytics.ApiClient;
import app.billing.SubscriptionManager;
import app.comment.cache.PostStore;
import app.config.ViewIds;
import app.model.ZodiacSign;
import app.prefs.AppPrefs;
import app.prefs.UserPrefs;
import server.ZodiacStubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The start, the sign choice, the main shell and the idle restart. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Before
    public void startServer() {
        // Runs before every test, even though the server already runs, so that each fresh app gets
        // a new bus and provider.
        StandIn.server();
    }

    @After
    public void resetServer() {
        // These are statics that outlive the test; without this reset, a raised minimum would send
        // later tests into the update dialog.
        ZodiacStubServer.setMinVersion(1);
        SubscriptionManager.unlimitedAccess = false;
    }

    @Test
    public void firstLaunchBootsAgainstTheServerThenOffersLoginAndSkip() throws Exception {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();

        // The layout and the API client's readiness come from work on other threads, so both are
        // waited for with the looper running, for up to 20 s.
        assertTrue(StandIn.waitFor(() -> splash.findViewById(ViewIds.splash_login_layout).isShown()
                && ZodiacApp.Companion.getApiClient().getReady(), 20000));
        assertEquals(StandIn.server().baseUrl(), ApiClient.ApiKeyDecryptor.INSTANCE.decrypt(AppPrefs.instance.getApiEndpoint()));

        splash.findViewById(ViewIds.splash_login_button).performClick();
        // Launches are popped in order, so the login click's intent must be taken before the
        // skip's intent becomes the next one.
        assertEquals("com.facebook.FacebookActivity", StandIn.nextStarted().getComponent().getClassName());
        splash.findViewById(ViewIds.splash_login_skip_text).performClick();
        assertEquals(ZodiacActivity.class.getName(), StandIn.nextStarted().getComponent().getClassName());
    }

    @Test
    public void aClientBelowTheServersMinimumEndsInTheUpdateDialog() {
        // One above the running version, so the server treats this client as too old.
        ZodiacStubServer.setMinVersion(ZodiacApp.Companion.getVersionCode() + 1);
        AppPrefs.instance.setZodiacChosen(true);
        Robolectric.buildActivity(SplashActivity.class).setup();

        assertTrue(StandIn.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing(), 20000));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(StandIn.visibleText(dialog.getWindow().getDecorView()).contains(
                ZodiacApp.instance.getString(R.string.dialog_too_old_content)));
        // Nothing was launched, so the dialog stopped the splash from moving on.
        assertNull(StandIn.nextStarted());
    }

    @Test
    public void aSharedPostLinkOpensTheSplashAndThenThatPost() throws Exception {
        AppPrefs.instance.setZodiacChosen(true);
        SubscriptionManager.unlimitedAccess = true; // the state the app sets after a verified purchase
        // The link the app shares for a post, on the content host AppConfig names (here the setting points it at the stand-in).
        Post post = new Post("POST_ENTITY_1002", "", "", null, Collections.emptyList(), null, null, null, false, "", "", "",
                new Counter());
        String link = PostStore.helper.getShareUrl(post).replace(StandIn.server().baseUrl(), "https://content.example");
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(link)).addCategory(Intent.CATEGORY_BROWSABLE);
        // Resolves through the manifest's intent filters as the system would; MATCH_DEFAULT_ONLY
        // requires the filter to carry the DEFAULT category.
        ResolveInfo app = ZodiacApp.instance.getPackageManager().resolveActivity(view, PackageManager.MATCH_DEFAULT_ONLY);
        assertEquals(SplashActivity.class.getName(), app.activityInfo.name);

        // The splash boots against the server and starts its next screen later, on another
        // thread's answer, so the wait below catches that launch.
        StandIn.open(view.setClassName(app.activityInfo.packageName, app.activityInfo.name));
        // A one-slot array lets the lambda keep the intent it pops, because nextStarted removes it
        // from the queue.
        Intent[] next = new Intent[1];
        assertTrue(StandIn.waitFor(() -> (next[0] = StandIn.nextStarted()) != null, 20000));
        // Opening the next screen makes it start ArticleActivity during setup, so the article
        // intent can be read without waiting.
        StandIn.open(next[0]);
        Intent article = StandIn.nextStarted();
        assertEquals(ArticleActivity.class.getName(), article.getComponent().getClassName());
        ArticleActivity opened = StandIn.<ArticleActivity>open(article).get();
        assertFalse(opened.isFinishing());
        RecyclerView content = opened.findViewById(R.id.article_content_recycler);
        // The post's text comes from the server asynchronously, so the first check waits; the
        // second then reads from the same filled list.
        assertTrue(StandIn.waitFor(() -> StandIn.visibleText(content).contains("Ideas never sleep"), 20000));
        assertTrue(StandIn.visibleText(content).contains("Why Geminis text back at 2am"));
    }

    @Test
    public void choosingASignKeepsItAndOpensTheHoroscopeTab() throws Exception {
        ZodiacActivity zodiac = Robolectric.buildActivity(ZodiacActivity.class).setup().get();
        // The click stores the sign and starts MainActivity straight away, so the checks below
        // need no waiting.
        zodiac.findViewById(ViewIds.zodiac_leo_icon).performClick();

        assertEquals(ZodiacSign.LEO, UserPrefs.INSTANCE.getZodiac());
        assertTrue(AppPrefs.instance.isZodiacChosen());
        Intent next = StandIn.nextStarted();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        MainActivity main = StandIn.<MainActivity>open(next).get();
        assertEquals(0, ((ViewPager) main.findViewById(ViewIds.main_pager)).getCurrentItem());
    }

    @Test
    public void theTabsSwitchAndASecondBackExits() {
        AppPrefs.instance.setZodiacChosen(true);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Child index matches the pager page here: clicking child 3 moves to page 3 and child 1
        // moves to page 1.
        ViewGroup navigation = main.findViewById(R.id.navigation);

        navigation.getChildAt(3).performClick();
        assertEquals(3, ((ViewPager) main.findViewById(ViewIds.main_pager)).getCurrentItem());
        navigation.getChildAt(1).performClick();
        assertEquals(1, ((ViewPager) main.findViewById(ViewIds.main_pager)).getCurrentItem());

        // The first back only shows the exit toast and keeps the activity; the second, right after
        // it, finishes it.
        main.onBackPressed();
        assertFalse(main.isFinishing());
        assertEquals(main.getString(R.string.toast_double_press_to_exit), ShadowToast.getTextOfLatestToast());
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }

    @Test
    public void comingBackAfterAnHourRestartsAtTheSplash() {
        AppPrefs.instance.setZodiacChosen(true);
        ActivityController<ZodiacActivity> screen = Robolectric.buildActivity(ZodiacActivity.class).setup();
        screen.pause();
        // 61 × 60 × 1000 = 3,660,000 ms ago, just over an hour; it is set between pause and resume
        // so that resume reads it.
        AppPrefs.instance.setLastVisibleTime(System.currentTimeMillis() - 61 * 60 * 1000L);
        screen.resume();

        assertEquals(SplashActivity.class.getName(), StandIn.nextStarted().getComponent().getClassName());
        // The old screen finishes, so the splash replaces it instead of sitting above it.
        assertTrue(screen.get().isFinishing());
    }
}
