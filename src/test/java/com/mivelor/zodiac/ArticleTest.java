/*
 * Robolectric tests that drive the real feed, article, gallery, comment, like, share and history
 * screens against the server that StandIn.server() provides. Before each test, startLikeTheSplash
 * repeats the splash start, waits for the API client to be ready, lets any feed load finish and
 * empties the post store. After each test, closeScreens resets the static subscription flag and
 * stdout, then destroys every opened controller. Tests open screens only through open or openAs so
 * that closeScreens can find them. They read started intents from StandIn.nextStarted and poll
 * with StandIn.waitFor, because loads finish asynchronously.
 */
package com.mivelor.zodiac;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.facebook.internal.NativeProtocol;
import com.mivelor.zodiac.dao.model.Like;
import com.mivelor.zodiac.dao.model.LikeDao;
import com.mivelor.zodiac.model.Counter;
import com.mivelor.zodiac.model.article.Post;
import com.mivelor.zodiac.view.activity.MainActivity;
import com.mivelor.zodiac.view.activity.PurchaseActivity;
import com.mivelor.zodiac.view.activity.article.ArticleActivity;
import com.mivelor.zodiac.view.activity.article.GalleryActivity;
import com.mivelor.zodiac.view.activity.article.HistoryActivity;
import com.mivelor.zodiac.view.activity.comment.CommentDetailActivity;
import com.mivelor.zodiac.view.activity.comment.CommentListActivity;
import com.mivelor.zodiac.view.fragment.ArticleFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import app.ads.mapping.FeedAdapter;
import app.ads.mapping.ScrollLoadListener;
import app.analytics.ApiClient;
import app.billing.SubscriptionManager;
import app.billing.UnlockSource;
import app.dao.ArticleCache;
import app.dao.LikeCache;
import app.model.SortOrder;
import app.model.ZodiacSign;
import app.prefs.AppPrefs;
import app.prefs.UserPrefs;
import app.profile.UserProfile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Articles and comments. */
@RunWith(RobolectricTestRunner.class)
public class ArticleTest {
    /**
     * Holds every controller that openAs created, in the order they were opened. closeScreens
     * walks the list backwards, so a screen is torn down before the screen that launched it.
     */
    private final List<ActivityController<?>> opened = new ArrayList<>();
    /**
     * Read again in each setup from ZodiacApp.Companion, so the tests and helpers such as
     * serverPost use the same client as the app.
     */
    private ApiClient api;
    /**
     * Non-null only once serverLog() has swapped System.out. JUnit creates a new instance for each
     * test, so it starts null every time, and closeScreens uses it to decide whether stdout must
     * be put back.
     */
    private PrintStream realOut;
    /**
     * Receives whatever is printed while stdout is redirected; the gallery test searches it for
     * request paths.
     */
    private final ByteArrayOutputStream serverLog = new ByteArrayOutputStream();

    @Before
    public void startLikeTheSplash() {
        StandIn.server();
        api = ZodiacApp.Companion.getApiClient();
        // The Splash's start steps: drop the caches, then check the server.
        api.clearCaches();
        // The status passed to the callback is ignored. Readiness is judged only by polling
        // getReady, and setup fails if the client is not ready within 20 s.
        api.initialize(status -> kotlin.Unit.INSTANCE);
        assertTrue(StandIn.waitFor(() -> api.getReady(), 20000));
        // Screens that earlier test classes left open may answer that check by loading the feed:
        // let it end, then start from an empty post store so each test's feed loads its own pages.
        shadowOf(Looper.getMainLooper()).idle();
        // The result of waitFor is ignored here: if loading is still running after 10 s, setup
        // carries on and clear() still empties the store.
        StandIn.waitFor(() -> !api.getPosts().getLoader().isLoading(), 10000);
        api.getPosts().clear();
        AppPrefs.instance.setZodiacChosen(true);
        UserPrefs.INSTANCE.setZodiac(ZodiacSign.LEO);
        // As the system does at install for the manifest's normal permissions (the Facebook SDK checks it).
        shadowOf(ZodiacApp.instance).grantPermissions(Manifest.permission.INTERNET);
    }

    @After
    public void closeScreens() {
        // The field is static, so without this reset a test that opened the gate would leave it
        // open for the next test, and the unpaid test would then see no purchase screen.
        SubscriptionManager.unlimitedAccess = false;
        // A page still loading would land in the next test's store.
        StandIn.waitFor(() -> !api.getPosts().getLoader().isLoading(), 10000);
        if (realOut != null) {
            StandIn.server().setLog(false);
            System.setOut(realOut);
        }
        // Walks backwards so that later screens are destroyed first. Each one goes through pause,
        // stop and destroy, as Robolectric requires for an activity that is still resumed.
        for (int i = opened.size() - 1; i >= 0; i--) {
            try {
                opened.get(i).pause().stop().destroy();
            } catch (RuntimeException ignored) {
                // already finished or destroyed by the app
            }
        }
    }

    // ---- Article feed tab --------------------------------------------------------------------

    @Test
    public void theFeedPagesInAllPostsBadgesNewOnesAndOpensArticleOrGallery() throws Exception {
        // The last start saw POST_ENTITY_1003 on top; two newer posts are above it now.
        UserPrefs.INSTANCE.setLastLoadPost("POST_ENTITY_1003");
        MainActivity main = open(new Intent(ZodiacApp.instance, MainActivity.class));
        RecyclerView feed = feed(main);

        // posts() counts only Post items, so other adapter rows don't count toward the first page
        // of ten.
        assertTrue(StandIn.waitFor(() -> posts(feed) >= 10, 20000));
        assertTrue(StandIn.visibleText(row(feed, 0)).contains("Five habits of every calm Capricorn"));
        // The stored key is two posts down, so the tab shows a badge, and the stored key becomes
        // the newest post on top.
        assertTrue(articleBadge(main).isShown());
        assertEquals("POST_ENTITY_1001", UserPrefs.INSTANCE.getLastLoadPost());

        // Ten a page: scrolling to the end brings the last two, and the footer marks the end.
        feed.scrollToPosition(10);
        // A count of 12 means the second page has arrived with its two posts, and the DONE footer
        // state means no further page is requested.
        assertTrue(StandIn.waitFor(() -> posts(feed) == 12 && footer(feed) == ScrollLoadListener.ScrollState.DONE, 20000));
        // The cast requires the adapter's first twelve items to be posts in server order, ending
        // with 1012.
        assertEquals("POST_ENTITY_1012", ((Post) ((FeedAdapter) feed.getAdapter()).items.get(11)).getKey());

        // The tab's tap clears the badge; a card opens the article, the gallery post the gallery.
        ((ViewGroup) main.findViewById(R.id.navigation)).getChildAt(1).performClick();
        assertFalse(articleBadge(main).isShown());
        clickCard(feed, 0);
        Intent article = StandIn.nextStarted();
        assertEquals(ArticleActivity.class.getName(), article.getComponent().getClassName());
        assertEquals("POST_ENTITY_1001", article.getStringExtra("post_key"));
        // Position 3 in server order is POST_ENTITY_1004, the gallery post, so this card starts
        // GalleryActivity and not ArticleActivity.
        clickCard(feed, 3);
        Intent gallery = StandIn.nextStarted();
        assertEquals(GalleryActivity.class.getName(), gallery.getComponent().getClassName());
        assertEquals("POST_ENTITY_1004", gallery.getStringExtra("post_key"));
    }

    // ---- Read an article ---------------------------------------------------------------------

    @Test
    public void anArticleFromTheFeedShowsItsParagraphsAndCommentsAndCountsTheRead() throws Exception {
        SubscriptionManager.unlimitedAccess = true; // the state the app sets after a verified purchase
        Intent intent = feedCardIntent(0);
        // The count is read before opening, so the read can be checked as exactly one more.
        int views = ArticleCache.instance.findByKey("POST_ENTITY_1001").getViewCount();
        ArticleActivity article = open(intent);
        RecyclerView content = article.findViewById(R.id.article_content_recycler);

        // The wait is on a comment line, which comes after the paragraphs, so the paragraph checks
        // below run on a fully bound list.
        assertTrue(StandIn.waitFor(() -> listed(content).contains("So true, the lists save my life."), 20000));
        String shown = listed(content);
        assertTrue(shown.contains("Five habits of every calm Capricorn"));
        assertTrue(shown.contains("Writing things down frees the mind for the work itself."));
        assertTrue(shown.contains("My Capricorn boss does all five."));
        assertEquals(1, UserPrefs.INSTANCE.getPostReadCount());
        assertEquals(views + 1, ArticleCache.instance.findByKey("POST_ENTITY_1001").getViewCount());
    }

    @Test
    public void unpaidTheFeedsArticleOpensThePurchaseScreenInstead() throws Exception {
        // unlimitedAccess is false here because closeScreens resets it, so the article finishes at
        // once and starts the purchase screen with ARTICLE as enter_from.
        ArticleActivity gated = open(feedCardIntent(0));
        assertTrue(gated.isFinishing());
        Intent purchase = StandIn.nextStarted();
        assertEquals(PurchaseActivity.class.getName(), purchase.getComponent().getClassName());
        assertEquals(UnlockSource.ARTICLE, purchase.getSerializableExtra("enter_from"));
    }

    @Test
    public void aPushOpensTheArticleItLoadsFromTheServerPastTheGate() throws Exception {
        // A push tap: the splash hands these extras to MainActivity, which opens the article.
        open(new Intent(ZodiacApp.instance, MainActivity.class).putExtra("enter_from", "PUSH")
                .putExtra("jump_to", "POST").putExtra("jump_target", "POST_ENTITY_1002"));
        Intent pushed = StandIn.nextStarted();
        assertEquals(ArticleActivity.class.getName(), pushed.getComponent().getClassName());
        assertEquals("PUSH", pushed.getStringExtra("enter_from"));
        assertEquals("POST_ENTITY_1002", pushed.getStringExtra("post_key"));
        ArticleActivity article = open(pushed);
        assertFalse(article.isFinishing()); // unpaid, yet no purchase screen
        RecyclerView content = article.findViewById(R.id.article_content_recycler);
        // The setup emptied the post store and no feed was loaded, so this text can only come from
        // fetching POST_ENTITY_1002 from the server.
        assertTrue(StandIn.waitFor(() -> listed(content).contains("Ideas never sleep"), 20000));
        assertTrue(listed(content).contains("Why Geminis text back at 2am"));
        assertTrue(listed(content).contains("Guilty. It was 2:14am."));
    }

    // ---- Gallery article (swipe images) ------------------------------------------------------

    @Test
    public void theGalleryPagesItsImagesWithCaptionsMarksTheLastPageAndOpensItsComments() throws Exception {
        SubscriptionManager.unlimitedAccess = true; // the state the app sets after a verified purchase
        GalleryActivity gallery = open(feedCardIntent(3));
        ViewPager pager = gallery.findViewById(R.id.gallery_pager);
        assertTrue(StandIn.waitFor(() -> pager.getAdapter() != null, 20000));
        assertEquals(5, pager.getAdapter().getCount()); // the banner and four images
        // The header shows the 1-based page and the page count; setCurrentItem(2) therefore reads
        // "3 / 5".
        assertEquals("1 / 5", text(gallery.getWindow().getDecorView(), R.id.header_title));
        // Logging starts after the pager is built, so only requests caused by paging reach
        // serverLog.
        serverLog();

        pager.setCurrentItem(2);
        assertTrue(StandIn.waitFor(() -> text(gallery.getWindow().getDecorView(), R.id.gallery_message_text)
                .equals("Taurus: will not move from the sunny spot."), 5000));
        assertEquals("3 / 5", text(gallery.getWindow().getDecorView(), R.id.header_title));
        // No done request has been sent on a middle page.
        assertFalse(serverLog.toString().contains("/post/done/"));
        // Item 4 is the last of the five pages, and reaching it must send the done request for the
        // post.
        pager.setCurrentItem(4);
        assertTrue(StandIn.waitFor(() -> serverLog.toString().contains("/post/done/post_entity_1004"), 10000)); // the app lowercases its URLs
        assertEquals("5 / 5", text(gallery.getWindow().getDecorView(), R.id.header_title));

        gallery.findViewById(R.id.bottom_actionbar_comment).performClick();
        Intent comments = StandIn.nextStarted();
        assertEquals(CommentListActivity.class.getName(), comments.getComponent().getClassName());
        assertEquals("POST_ENTITY_1004", comments.getStringExtra("post_key"));
    }

    // ---- Comment list of a post --------------------------------------------------------------

    @Test
    public void theCommentListShowsNewestFirstAndTheSortMenuReordersByLikes() throws Exception {
        // Starting from TIME means the later switch to LIKES shows up both in the preference and
        // in the order of the comments.
        UserPrefs.INSTANCE.setCommentSort(SortOrder.TIME);
        // The feed is loaded first so POST_ENTITY_1001 is in the store; the p9999 case below shows
        // that a post not in the store makes the list finish.
        loadFeed();
        CommentListActivity list = open(new Intent(ZodiacApp.instance, CommentListActivity.class).putExtra("post_key", "POST_ENTITY_1001"));
        RecyclerView comments = list.findViewById(R.id.comment_recycler);
        assertTrue(StandIn.waitFor(() -> listed(comments).contains("My Capricorn boss"), 20000));
        // Newest first: "So true" is listed above the older "My Capricorn boss" comment.
        assertTrue(before(listed(comments), "So true, the lists save my life.", "My Capricorn boss does all five."));

        list.findViewById(R.id.header_right_button).performClick();
        // The sort menu opens as a popup window, so the option is found in its content view and
        // not in the activity.
        clickText(shadowOf(ZodiacApp.instance).getLatestPopupWindow().getContentView(), "Most liked");
        // Both the stored preference and the order must change: with LIKES, the boss comment moves
        // above the other.
        assertTrue(StandIn.waitFor(() -> UserPrefs.INSTANCE.getCommentSort() == SortOrder.LIKES
                && before(listed(comments), "My Capricorn boss does all five.", "So true, the lists save my life."), 20000));

        // A post the app has not loaded: nothing to list.
        CommentListActivity missing = open(new Intent(ZodiacApp.instance, CommentListActivity.class).putExtra("post_key", "p9999"));
        assertTrue(missing.isFinishing());
        assertEquals(missing.getString(R.string.toast_fail_to_load), ShadowToast.getTextOfLatestToast());
    }

    // ---- Comment thread detail ---------------------------------------------------------------

    @Test
    public void aCommentsRepliesOpenItsThreadWithTheRootAndTheReplies() throws Exception {
        SubscriptionManager.unlimitedAccess = true; // the state the app sets after a verified purchase
        ArticleActivity article = open(feedCardIntent(0));
        RecyclerView content = article.findViewById(R.id.article_content_recycler);
        assertTrue(StandIn.waitFor(() -> listed(content).contains("Ha, mine too!"), 20000));

        // The reply's row starts a detail screen whose intent carries the root comment key and the
        // reply key.
        clickText(holderOf(content, "Ada : Ha, mine too!"), "Ada : Ha, mine too!");
        Intent thread = StandIn.nextStarted();
        assertEquals(CommentDetailActivity.class.getName(), thread.getComponent().getClassName());
        assertEquals("c5002", thread.getStringExtra("comment_key"));
        assertEquals("c5003", thread.getStringExtra("reply_key"));
        CommentDetailActivity detail = open(thread);
        RecyclerView replies = detail.findViewById(R.id.replies_recycler);
        // The thread's list shows the reply together with the root comment's text.
        assertTrue(StandIn.waitFor(() -> listed(replies).contains("Ha, mine too!"), 5000));
        assertTrue(listed(replies).contains("My Capricorn boss does all five."));
    }

    // ---- Write comment / reply ---------------------------------------------------------------

    @Test
    public void theBarRefusesAnEmptyCommentThenPostsACommentAndAReply() throws Exception {
        SubscriptionManager.unlimitedAccess = true; // the state the app sets after a verified purchase
        UserProfile.INSTANCE.saveUserName("Luna Star");
        ArticleActivity article = open(feedCardIntent(1));
        RecyclerView content = article.findViewById(R.id.article_content_recycler);
        assertTrue(StandIn.waitFor(() -> listed(content).contains("Guilty. It was 2:14am."), 20000));
        // nanoTime makes the texts unique on each run, so comments saved on the server by earlier
        // runs cannot satisfy the waits.
        String note = "Night owls unite " + System.nanoTime();
        String reply = "Same here " + System.nanoTime();

        // With nothing typed, submitting only shows the blank-comment toast.
        article.findViewById(R.id.bottom_actionbar_input).performClick();
        article.findViewById(R.id.bottom_actionbar_submit).performClick();
        assertEquals(article.getString(R.string.toast_blank_comment), ShadowToast.getTextOfLatestToast());
        type(article, note);
        assertTrue(StandIn.waitFor(() -> listed(content).contains(note), 20000));

        // Clicking a comment makes the next submit a reply to it, not a new comment on the post.
        clickText(holderOf(content, "Guilty. It was 2:14am."), "Guilty. It was 2:14am.");
        type(article, reply);
        assertTrue(StandIn.waitFor(() -> listed(content).contains(reply), 20000));

        // Reloaded from the server, the post's comment list holds both.
        api.getComments().clearTarget("POST_ENTITY_1002");
        CommentListActivity list = open(new Intent(ZodiacApp.instance, CommentListActivity.class).putExtra("post_key", "POST_ENTITY_1002"));
        RecyclerView comments = list.findViewById(R.id.comment_recycler);
        assertTrue(StandIn.waitFor(() -> listed(comments).contains(note) && listed(comments).contains(reply), 20000));
    }

    // ---- Like / unlike (post, poll, comment, photo, wish) ------------------------------------

    @Test
    public void aLikeIsKeptAndSyncedAndAnUnlikeAfterTheTimeoutIsSyncedToo() throws Exception {
        SubscriptionManager.unlimitedAccess = true; // the state the app sets after a verified purchase
        ArticleActivity article = open(feedCardIntent(2));
        // The wait is for the like button to be present before the counter is read.
        assertTrue(StandIn.waitFor(() -> article.findViewById(R.id.bottom_actionbar_like) != null, 20000));
        int before = api.getPosts().getQuery().getPost("POST_ENTITY_1003").getCounter().getLike();
        View like = article.findViewById(R.id.bottom_actionbar_like);

        like.performClick();
        // A first like is sent at once, and the wait ends when the stored record says the server
        // has it. Idling the main looper then lets the button and counter update before they are
        // checked.
        assertTrue(StandIn.waitFor(() -> LikeCache.instance.findByKey("POST_ENTITY_1003") != null && LikeCache.instance.findByKey("POST_ENTITY_1003").getServer(), 10000));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(LikeCache.instance.findByKey("POST_ENTITY_1003").getClient());
        assertEquals(String.valueOf(before + 1), text(article.getWindow().getDecorView(), R.id.bottom_actionbar_like_counter));
        assertEquals(before + 1, serverPost("POST_ENTITY_1003").getLike());

        // Five minutes later the unlike goes to the server as well.
        age(LikeCache.instance.findByKey("POST_ENTITY_1003"), 6 * 60 * 1000L);
        like.performClick();
        assertTrue(StandIn.waitFor(() -> !LikeCache.instance.findByKey("POST_ENTITY_1003").getServer(), 10000));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(LikeCache.instance.findByKey("POST_ENTITY_1003").getClient());
        assertEquals(String.valueOf(before), text(article.getWindow().getDecorView(), R.id.bottom_actionbar_like_counter));
        assertEquals(before, serverPost("POST_ENTITY_1003").getLike());

        // A like within five minutes of the last change stays on this device.
        like.performClick();
        // No wait is needed because nothing goes to the server. The record is liked on the device
        // only, so the screen shows one more like than the server count.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(LikeCache.instance.findByKey("POST_ENTITY_1003").getClient());
        assertFalse(LikeCache.instance.findByKey("POST_ENTITY_1003").getServer());
        assertEquals(String.valueOf(before + 1), text(article.getWindow().getDecorView(), R.id.bottom_actionbar_like_counter));
        assertEquals(before, serverPost("POST_ENTITY_1003").getLike());
    }

    // ---- Share article to Facebook -----------------------------------------------------------

    @Test
    public void theFacebookButtonFallsBackToTheSdksWebShareDialogAndCountsTheShare() throws Exception {
        SubscriptionManager.unlimitedAccess = true; // the state the app sets after a verified purchase
        ArticleActivity article = open(feedCardIntent(0));
        assertTrue(StandIn.waitFor(() -> article.findViewById(R.id.bottom_actionbar_facebook) != null, 20000));
        // The share count is read before the tap so the result can be checked as exactly one more.
        int shares = api.getCounters().getCounter("POST_ENTITY_1001").getShare();

        article.findViewById(R.id.bottom_actionbar_facebook).performClick();
        Intent nativeShare = StandIn.nextStarted();
        assertEquals("com.facebook.FacebookActivity", nativeShare.getComponent().getClassName());
        // No Facebook app here: the SDK's own activity answers the native share with an error ...
        Activity refused = open(nativeShare);
        // The SDK activity's result code and intent are handed to the article as its activity
        // result, as the system would deliver them.
        shadowOf(article).receiveResult(nativeShare, shadowOf(refused).getResultCode(), shadowOf(refused).getResultIntent());

        // ... and the app asks again for the web share dialog, with the article's link.
        Intent webShare = StandIn.nextStarted();
        assertEquals("com.facebook.FacebookActivity", webShare.getComponent().getClassName());
        // The extras are turned into text only to find the article link inside the web share
        // request.
        assertTrue(String.valueOf(webShare.getExtras()).contains("/post/1001?app=com.mivelor.zodiac"));

        // The user posts it: the dialog's result (as the SDK builds it) counts the share here and on the server.
        Bundle posted = new Bundle();
        posted.putString("post_id", "10_20");
        // NativeProtocol builds the result intent in the SDK's own format, so the app reads it as
        // a completed post with a post_id.
        shadowOf(article).receiveResult(webShare, Activity.RESULT_OK, NativeProtocol.createProtocolResultIntent(webShare, posted, null));
        assertEquals(article.getString(R.string.toast_facebook_share_success), ShadowToast.getTextOfLatestToast());
        assertEquals(String.valueOf(shares + 1), text(article.getWindow().getDecorView(), R.id.bottom_actionbar_facebook_counter));
        assertTrue(StandIn.waitFor(() -> serverPost("POST_ENTITY_1001").getShare() == shares + 1, 10000));
    }

    // ---- Reading history ---------------------------------------------------------------------

    @Test
    public void theHistoryListsReadArticlesAndDeletesSelectedOnesOrClearsAll() throws Exception {
        SubscriptionManager.unlimitedAccess = true; // the state the app sets after a verified purchase
        MainActivity main = loadFeed();
        RecyclerView feed = feed(main);
        // Each card's started screen is opened so that the read is recorded in the history.
        clickCard(feed, 0); // an article
        open(StandIn.nextStarted());
        clickCard(feed, 3); // the gallery
        open(StandIn.nextStarted());
        main.findViewById(R.id.article_history).performClick();
        HistoryActivity history = open(StandIn.nextStarted());
        RecyclerView list = history.findViewById(R.id.history_recycler);
        // Both reads are listed, the article above the gallery.
        assertTrue(before(listed(list), "Five habits of every calm Capricorn", "Gallery: the twelve signs as cats"));

        history.findViewById(R.id.header_right_button).performClick();
        history.findViewById(R.id.history_delete).performClick();
        // Delete with nothing selected shows a toast and removes nothing.
        assertEquals(history.getString(R.string.toast_no_article_selected), ShadowToast.getTextOfLatestToast());
        clickText(holderOf(list, "Five habits of every calm Capricorn"), "Five habits of every calm Capricorn");
        // Selecting one row updates the delete label to show the count, "Delete (1)".
        assertEquals("Delete (1)", text(history.getWindow().getDecorView(), R.id.history_delete_text));
        history.findViewById(R.id.history_delete).performClick();
        confirm();
        assertFalse(listed(list).contains("Five habits of every calm Capricorn"));
        assertTrue(listed(list).contains("Gallery: the twelve signs as cats"));
        // Deleting an entry resets that post's view count in ArticleCache to zero, as well as
        // removing the row.
        assertEquals(0, ArticleCache.instance.findByKey("POST_ENTITY_1001").getViewCount());

        history.findViewById(R.id.header_right_button).performClick();
        history.findViewById(R.id.history_clear).performClick();
        confirm();
        // Clear all leaves the empty view shown and no entries ordered by view time in the cache.
        assertTrue(history.findViewById(R.id.history_empty).isShown());
        assertEquals(history.getString(R.string.no_article_in_history), text(history.getWindow().getDecorView(), R.id.history_empty_text));
        assertTrue(ArticleCache.instance.listByViewTimestamp().isEmpty());
    }

    // ---- steps -------------------------------------------------------------------------------

    /** From here on, the stand-in's log of the requests it receives (one line each) goes to serverLog. */
    private void serverLog() {
        // The original stdout is kept so closeScreens can restore it; the replacement stream
        // writes into serverLog with autoflush on.
        realOut = System.out;
        System.setOut(new PrintStream(serverLog, true));
        StandIn.server().setLog(true);
    }

    /** Opens the main screen and waits for the feed's first page. */
    private MainActivity loadFeed() throws Exception {
        MainActivity main = open(new Intent(ZodiacApp.instance, MainActivity.class));
        RecyclerView feed = feed(main);
        assertTrue(StandIn.waitFor(() -> posts(feed) >= 10, 20000));
        return main;
    }

    /** Opens the main screen, waits for the feed, and clicks the card at position; returns the intent it started. */
    private Intent feedCardIntent(int position) throws Exception {
        // The feed is loaded and clicked, and the started intent is returned without opening it.
        clickCard(feed(loadFeed()), position);
        Intent next = StandIn.nextStarted();
        assertNotNull(next);
        return next;
    }

    /**
     * T comes from the assignment target; Java checks the cast only at the caller, so a mismatched
     * activity type fails there with ClassCastException.
     */
    private <T extends Activity> T open(Intent intent) throws Exception {
        return this.<T>openAs(intent).get();
    }

    private <T extends Activity> ActivityController<T> openAs(Intent intent) throws Exception {
        ActivityController<T> screen = StandIn.open(intent);
        // Registering here is what lets closeScreens destroy the screen after the test.
        opened.add(screen);
        return screen;
    }

    private static RecyclerView feed(MainActivity main) {
        // requireView throws if the ArticleFragment has no view yet; with no such fragment at all,
        // the assertion fails instead.
        for (Fragment f : main.getSupportFragmentManager().getFragments())
            if (f instanceof ArticleFragment) return f.requireView().findViewById(R.id.article_recycler);
        throw new AssertionError("no article tab");
    }

    private static int posts(RecyclerView feed) {
        int n = 0;
        // instanceof skips non-Post items, so 12 posts can sit among more adapter rows.
        for (Object item : ((FeedAdapter) feed.getAdapter()).items) if (item instanceof Post) n++;
        return n;
    }

    private static void clickCard(RecyclerView feed, int position) {
        feed.scrollToPosition(position);
        // The result of waitFor is ignored, so a holder that never appears fails on the next line
        // with a NullPointerException.
        StandIn.waitFor(() -> feed.findViewHolderForAdapterPosition(position) != null, 2000);
        feed.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.holder_container).performClick();
    }

    /** The badge of the article tab (AHBottomNavigation: tab → icon frame → badge). */
    private static View articleBadge(MainActivity main) {
        // The tab is child 1 of the navigation; within the tab, the first child is the icon frame
        // and its child 1 is the badge.
        ViewGroup tab = (ViewGroup) ((ViewGroup) main.findViewById(R.id.navigation)).getChildAt(1);
        return ((ViewGroup) tab.getChildAt(0)).getChildAt(1);
    }

    private static ScrollLoadListener.ScrollState footer(RecyclerView feed) {
        FeedAdapter adapter = (FeedAdapter) feed.getAdapter();
        // Returns null while the adapter has no loader, which keeps the DONE check in the feed
        // test false until one exists.
        return adapter.loader == null ? null : adapter.loader.getState();
    }

    /** The texts of every row of a list, each row brought on screen in turn. */
    private static String listed(RecyclerView list) {
        StringBuilder out = new StringBuilder();
        // The adapter is checked for null on every pass, so a list with no adapter yields an empty
        // string. Each row is scrolled into place and laid out before its text is read.
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getItemCount(); i++) out.append(StandIn.visibleText(row(list, i)));
        return out.toString();
    }

    /** The row of a list that shows words, brought on screen. */
    private static View holderOf(RecyclerView list, String words) {
        // Rows are checked in order, and the first row whose visible text contains words is
        // returned.
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            View row = row(list, i);
            if (StandIn.visibleText(row).contains(words)) return row;
        }
        throw new AssertionError("no row shows " + words);
    }

    private static View row(RecyclerView list, int position) {
        // Scrolling alone only asks for a layout. Measuring and laying out again at the current
        // size binds the holder for position now, without waiting for a frame.
        list.scrollToPosition(position);
        list.measure(View.MeasureSpec.makeMeasureSpec(list.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(list.getHeight(), View.MeasureSpec.EXACTLY));
        list.layout(list.getLeft(), list.getTop(), list.getRight(), list.getBottom());
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
        // If no holder is bound, an empty detached View comes back, so text checks on it simply
        // find nothing and do not throw.
        return holder == null ? new View(list.getContext()) : holder.itemView;
    }

    /** Types into the bottom bar's input and sends it. */
    private static void type(Activity screen, String words) {
        ((EditText) screen.findViewById(R.id.bottom_actionbar_comment_input)).setText(words);
        // The text is set directly, without key events, and then sent with the same submit button
        // that refuses blank input.
        screen.findViewById(R.id.bottom_actionbar_submit).performClick();
    }

    /** Clicks the first shown text view whose text contains words (the click goes to it or the nearest clickable parent). */
    private static void clickText(View root, String words) {
        TextView found = findText(root, words);
        assertNotNull("no text " + words, found);
        View v = found;
        while (!v.hasOnClickListeners() && v.getParent() instanceof View) v = (View) v.getParent();
        v.performClick();
    }

    private static TextView findText(View view, String words) {
        // An invisible or gone view ends the search in that branch, so text under a hidden group
        // is never matched.
        if (view.getVisibility() != View.VISIBLE) return null;
        if (view instanceof TextView && ((TextView) view).getText().toString().contains(words)) return (TextView) view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                // Depth-first in child order, returning the first match, so the first matching
                // text in layout order wins.
                TextView t = findText(((ViewGroup) view).getChildAt(i), words);
                if (t != null) return t;
            }
        return null;
    }

    /** Says yes to the dialog on screen. */
    private static void confirm() {
        // The dialog_yes string is matched against the text of the most recent dialog.
        clickText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), ZodiacApp.instance.getString(R.string.dialog_yes));
    }

    private static boolean before(String shown, String first, String second) {
        // indexOf finds the first occurrence of each text, and both texts must be present, so a
        // missing text gives false rather than an index of -1 compared.
        return shown.contains(first) && shown.contains(second) && shown.indexOf(first) < shown.indexOf(second);
    }

    /**
     * Moves the like's last change back in time in the app's like store, as if that long had passed
     * (LikeCache itself only ever stamps "now").
     */
    private static void age(Like like, long ms) throws Exception {
        // Moving the timestamp back by ms makes the last change look that long ago; 6 minutes
        // moves it 360000 ms.
        like.setTimestamp(like.getTimestamp() - ms);
        // LikeCache's likeDao is private, so it is read by reflection; get(null) works because the
        // field is static, and update writes the aged record back.
        Field dao = LikeCache.class.getDeclaredField("likeDao");
        dao.setAccessible(true);
        ((LikeDao) dao.get(null)).update(like);
    }

    /** The counts the server holds for a post, read again through the app's post loader. */
    private Counter serverPost(String key) {
        // A one-element array lets the lambda store the result, because captured locals must be
        // effectively final.
        Counter[] counter = {null};
        api.getPosts().getLoader().fetchPost(key, post -> {
            counter[0] = post.getCounter();
            return kotlin.Unit.INSTANCE;
        }, () -> kotlin.Unit.INSTANCE);
        assertTrue(StandIn.waitFor(() -> counter[0] != null, 10000));
        return counter[0];
    }

    private static String text(View root, int id) {
        // Throws NullPointerException when id is absent under root and ClassCastException when the
        // view is not a TextView.
        return ((TextView) root.findViewById(id)).getText().toString();
    }
}
