package com.mivelor.zodiac;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.mivelor.zodiac.model.article.Post;
import com.mivelor.zodiac.view.activity.MainActivity;
import com.mivelor.zodiac.view.activity.PurchaseActivity;
import com.mivelor.zodiac.view.activity.article.ArticleActivity;
import com.mivelor.zodiac.view.activity.article.GalleryActivity;
import com.mivelor.zodiac.view.fragment.ArticleFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

import app.ads.mapping.FeedAdapter;
import app.analytics.ApiClient;
import app.billing.SubscriptionManager;
import app.billing.UnlockSource;
import app.model.ZodiacSign;
import app.prefs.AppPrefs;
import app.prefs.UserPrefs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** Issue 4, articles and comments: jobs #9-#17. */
@RunWith(RobolectricTestRunner.class)
public class ArticleTest {
    private final List<ActivityController<?>> opened = new ArrayList<>();
    private ApiClient api;

    @Before
    public void startLikeTheSplash() {
        StandIn.server();
        api = ZodiacApp.Companion.getApiClient();
        // The Splash's start steps: drop the caches, then check the server.
        api.clearCaches();
        api.initialize(status -> kotlin.Unit.INSTANCE);
        assertTrue(StandIn.waitFor(() -> api.getReady(), 20000));
        AppPrefs.instance.setZodiacChosen(true);
        UserPrefs.INSTANCE.setZodiac(ZodiacSign.LEO);
    }

    @After
    public void closeScreens() {
        SubscriptionManager.unlimitedAccess = false;
        for (int i = opened.size() - 1; i >= 0; i--) {
            try {
                opened.get(i).pause().stop().destroy();
            } catch (RuntimeException ignored) {
                // already finished or destroyed by the app
            }
        }
    }

    // ---- #9 ----------------------------------------------------------------------------------

    @Test
    public void theFeedPagesInAllPostsBadgesNewOnesAndOpensArticleOrGallery() throws Exception {
        // The last start saw p1003 on top; two newer posts are above it now.
        UserPrefs.INSTANCE.setLastLoadPost("p1003");
        MainActivity main = open(new Intent(ZodiacApp.instance, MainActivity.class));
        RecyclerView feed = feed(main);
        assertTrue(StandIn.waitFor(() -> posts(feed) == 10, 20000));
        assertTrue(articleBadge(main).isShown());
        assertTrue(StandIn.visibleText(feed).contains("Five habits of every calm Capricorn"));

        // Scrolling to the end loads the second page: 12 posts in all, then the end.
        feed.scrollToPosition(feed.getAdapter().getItemCount() - 1);
        assertTrue(StandIn.waitFor(() -> posts(feed) == 12, 20000));
        feed.scrollToPosition(feed.getAdapter().getItemCount() - 1);
        StandIn.waitFor(() -> false, 300);
        assertTrue(StandIn.visibleText(feed).contains("Scorpio secrets worth keeping"));

        // The tab's own tap clears the badge; a card opens the article, the gallery post the gallery.
        ((ViewGroup) main.findViewById(R.id.navigation)).getChildAt(1).performClick();
        assertFalse(articleBadge(main).isShown());
        feed.scrollToPosition(0);
        StandIn.waitFor(() -> false, 300);
        clickCard(feed, 0);
        Intent article = StandIn.nextStarted();
        assertEquals(ArticleActivity.class.getName(), article.getComponent().getClassName());
        assertEquals("p1001", article.getStringExtra("post_key"));
        clickCard(feed, 3);
        Intent gallery = StandIn.nextStarted();
        assertEquals(GalleryActivity.class.getName(), gallery.getComponent().getClassName());
        assertEquals("p1004", gallery.getStringExtra("post_key"));
    }

    // ---- #10 ---------------------------------------------------------------------------------

    @Test
    public void unpaidTheArticleOpensThePurchaseScreenInstead() throws Exception {
        Intent article = feedCardIntent(0);
        ArticleActivity screen = this.<ArticleActivity>openAs(article).get();
        assertTrue(screen.isFinishing());
        Intent purchase = StandIn.nextStarted();
        assertEquals(PurchaseActivity.class.getName(), purchase.getComponent().getClassName());
        assertEquals(UnlockSource.ARTICLE, purchase.getSerializableExtra("enter_from"));
    }

    // ---- steps -------------------------------------------------------------------------------

    private <T extends Activity> T open(Intent intent) throws Exception {
        return this.<T>openAs(intent).get();
    }

    private <T extends Activity> ActivityController<T> openAs(Intent intent) throws Exception {
        ActivityController<T> screen = StandIn.open(intent);
        opened.add(screen);
        return screen;
    }

    /** Opens the main screen, waits for the feed, and clicks the card at position; returns the intent it started. */
    private Intent feedCardIntent(int position) throws Exception {
        MainActivity main = open(new Intent(ZodiacApp.instance, MainActivity.class));
        RecyclerView feed = feed(main);
        assertTrue(StandIn.waitFor(() -> posts(feed) >= 10, 20000));
        clickCard(feed, position);
        Intent next = StandIn.nextStarted();
        assertNotNull(next);
        return next;
    }

    private static RecyclerView feed(MainActivity main) {
        for (Fragment f : main.getSupportFragmentManager().getFragments())
            if (f instanceof ArticleFragment) return f.requireView().findViewById(R.id.article_recycler);
        throw new AssertionError("no article tab");
    }

    private static int posts(RecyclerView feed) {
        int n = 0;
        for (Object item : ((FeedAdapter) feed.getAdapter()).items) if (item instanceof Post) n++;
        return n;
    }

    private static void clickCard(RecyclerView feed, int position) {
        feed.scrollToPosition(position);
        StandIn.waitFor(() -> feed.findViewHolderForAdapterPosition(position) != null, 2000);
        feed.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.holder_container).performClick();
    }

    /** The badge of the article tab (AHBottomNavigation: tab → icon frame → badge). */
    private static View articleBadge(MainActivity main) {
        ViewGroup tab = (ViewGroup) ((ViewGroup) main.findViewById(R.id.navigation)).getChildAt(1);
        return ((ViewGroup) tab.getChildAt(0)).getChildAt(1);
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }
}
