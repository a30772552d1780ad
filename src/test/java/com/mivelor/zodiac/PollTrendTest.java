/*
 * Drives the app's poll and trend screens end to end under Robolectric against the StandIn server.
 * It checks lists, voting, photo posting, drafts, reports and deletion by what the screens show
 * and by what the ApiClient, caches and prefs hold afterwards. Each test first starts the server
 * and empties the draft and photo caches. It then either boots through the splash with startMain
 * or only readies the client with startClient before opening screens. Screens are opened through
 * open so that closeScreens can end them after the test. Loads answer asynchronously, so most
 * checks poll a condition through StandIn.waitFor, and reloading helpers call api.clearCaches
 * first so the next screen reads from the server again.
 */
package com.mivelor.zodiac;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.makeramen.roundedimageview.RoundedDrawable;
import com.mivelor.zodiac.dao.model.PhotoDraft;
import com.mivelor.zodiac.model.Comment;
import com.mivelor.zodiac.model.poll.Option;
import com.mivelor.zodiac.model.poll.Poll;
import com.mivelor.zodiac.model.trend.Photo;
import com.mivelor.zodiac.model.trend.Trend;
import com.mivelor.zodiac.view.activity.MainActivity;
import com.mivelor.zodiac.view.activity.SplashActivity;
import com.mivelor.zodiac.view.activity.poll.PollActivity;
import com.mivelor.zodiac.view.activity.trend.PhotoActivity;
import com.mivelor.zodiac.view.activity.trend.PhotoFragment;
import com.mivelor.zodiac.view.activity.trend.PostPhotoActivity;
import com.mivelor.zodiac.view.activity.trend.TrendActivity;
import com.mivelor.zodiac.view.activity.trend.mine.DraftListActivity;
import com.mivelor.zodiac.view.activity.trend.mine.MyPhotoFragment;
import com.mivelor.zodiac.view.activity.trend.mine.MyPhotosActivity;
import com.theartofdev.edmodo.cropper.CropImageActivity;
import com.theartofdev.edmodo.cropper.CropImageView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import app.analytics.ApiClient;
import app.dao.PhotoCache;
import app.dao.PhotoDraftCache;
import app.model.SortOrder;
import app.model.ZodiacSign;
import app.poll.ui.PollOptionView;
import app.poll.ui.PollStore;
import app.prefs.AppPrefs;
import app.prefs.UserPrefs;
import app.profile.UserProfile;
import app.trend.util.TrendPrefs;
import app.trend.util.draft.TrendSource;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Polls, trends and photos. */
@RunWith(RobolectricTestRunner.class)
public class PollTrendTest {
    // The stand-in keeps what the app posts for the whole run, so the tests post photos only to
    // "My lucky charm" (t3002) and read the fixed grids of "Show your sunset" (t3001).
    private static final String SUNSET = "t3001", CHARM = "t3002";

    /**
     * The client taken from ZodiacApp in startServer. Every helper reads polls, trends, counters
     * and photo queries through it, so it must be set before any test step runs.
     */
    private ApiClient api;
    private Context context;
    /**
     * Every controller opened through open, in opening order, for closeScreens to end. JUnit makes
     * a new test instance per test, so the list starts empty each time.
     */
    private final List<ActivityController<?>> opened = new ArrayList<>();

    @Before
    public void startServer() {
        // StandIn.server() is called here before the client is read. likeAsAnotherUser calls it
        // again for its base URL and api key.
        StandIn.server();
        api = ZodiacApp.Companion.getApiClient();
        context = ZodiacApp.instance;
        // Robolectric gives each test a new app, but the app's DAO singletons keep the database they
        // first opened, so drafts and photos stored by an earlier test would still be listed.
        PhotoDraftCache.INSTANCE.clearDrafts();
        // Photo rows are removed for every TrendSource, each converted with toTrendPhoto into the
        // form deleteTrendPhoto takes. Without this, MyPhotosActivity's page titles such as "Posts
        // 1" would also count rows stored by earlier tests.
        for (TrendSource source : TrendSource.values())
            for (com.mivelor.zodiac.dao.model.Photo row : PhotoCache.INSTANCE.listByPage(source))
                PhotoCache.INSTANCE.deleteTrendPhoto(PhotoCache.INSTANCE.toTrendPhoto(row));
    }

    /**
     * Closes the screens this test opened, as the system does once they are left, so that they take
     * no more events in later tests. A throw here is the app crashing when a screen is left.
     */
    @After
    public void closeScreens() {
        // Each screen goes through pause, stop and destroy in that order, which is the lifecycle
        // order of a screen being left. Screens are closed in the order they were opened.
        for (ActivityController<?> screen : opened) screen.pause().stop().destroy();
    }

    // ---- the polls tab -------------------------------------------------------------------------

    @Test
    public void thePollsTabListsThePollsNewestFirstMarksTheClosedOneAndOpensOne() throws Exception {
        MainActivity main = startMain();
        // Tabs are picked by child position in the navigation bar: index 2 is the polls tab and
        // index 3 the trends tab, as the assertions that follow show.
        tab(main, 2);
        RecyclerView list = main.findViewById(R.id.poll_recycler);
        // keys keeps only Poll, Trend and Photo items, so other feed entries don't count toward
        // the 4 expected polls, poll2001 to poll2004.
        assertTrue(StandIn.waitFor(() -> keys(feed(list)).size() == 4, 20000));

        assertEquals(Arrays.asList("poll2001", "poll2002", "poll2003", "poll2004"), keys(feed(list)));
        assertTrue(showRow(list, 0, "Ongoing\nWhich sign makes the best friend?\nEnds: "));
        // Row 0 is poll2001. The tap only records the start intent, which nextStarted hands back
        // so its target class and poll_key can be checked.
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        Intent open = StandIn.nextStarted();
        assertEquals(PollActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("poll2001", open.getStringExtra("poll_key"));

        // Row 3 is poll2004, the closed poll that aClosedPollRefusesAVote votes on. showRow
        // scrolls to it if it is off screen.
        assertTrue(showRow(list, 3, "Closed\nBest element for a first date?\nClosed: "));
    }

    @Test
    public void thePollAndTrendTabsShowTheirListsOnceALateStartCheckAnswers() throws Exception {
        // The splash opens MainActivity after its animation even when the start check has not
        // answered yet: the test sets the state ApiClient.initialize leaves until then.
        startClient();
        api.clearCaches();
        // With ready false and the caches dropped, MainActivity opens directly without the splash,
        // and the polls tab is shown before the client can load anything.
        api.setReady(false);
        MainActivity main = this.<MainActivity>open(new Intent(context, MainActivity.class)).get();
        tab(main, 2);

        // initialize runs only after the tab is on screen. The list must then fill by itself, and
        // the warning view must end up GONE rather than stay shown.
        api.initialize(status -> kotlin.Unit.INSTANCE);
        RecyclerView polls = main.findViewById(R.id.poll_recycler);
        assertTrue(StandIn.waitFor(() -> keys(feed(polls)).size() == 4, 20000));
        assertTrue(showRow(polls, 0, "Which sign makes the best friend?"));
        assertEquals(View.GONE, main.findViewById(R.id.poll_warning).getVisibility());
        tab(main, 3);
        assertTrue(showRow(main.findViewById(R.id.trend_recycler), 0, "Show your sunset"));
        assertEquals(View.GONE, main.findViewById(R.id.trend_warning).getVisibility());
    }

    @Test
    public void thePollAndTrendUpdatersAskAgainAndBringTheNewLikeCounts() throws Exception {
        // likeTexts returns the poll and trend like texts as shown. For example, {"5", "2"}
        // becomes after = {"6", "3"}. parseInt would throw if a like text were not a plain number.
        String[] before = likeTexts(startMain());
        // Another user likes a poll and a trend: no second app runs here, so the likes go straight to the stand-in.
        likeAsAnotherUser("poll2002");
        likeAsAnotherUser(SUNSET);

        // The minute poll of both updaters; the lists show the new counts when the user comes back.
        api.getPolls().getUpdater().refresh();
        api.getTrends().getUpdater().refresh();
        String[] after = {String.valueOf(Integer.parseInt(before[0]) + 1), String.valueOf(Integer.parseInt(before[1]) + 1)};
        assertTrue(StandIn.waitFor(() -> api.getCounters().getCounter(SUNSET).getLike() == Integer.parseInt(after[1])
                && api.getCounters().getCounter("poll2002").getLike() == Integer.parseInt(after[0]), 20000));
        // A freshly opened MainActivity binds its rows from the updated counters. Its two texts
        // must equal after, in the order poll then trend.
        assertEquals(Arrays.asList(after), Arrays.asList(likeTexts(this.<MainActivity>open(new Intent(context, MainActivity.class)).get())));
    }

    // ---- a poll's detail: vote, change, cancel, comments --------------------------------------

    @Test
    public void aPollTakesAVoteThenAChangeThenACancelKeepsThemAndSendsThem() throws Exception {
        startClient();
        // openPoll returns only once the loaded layout shows and the options holder exists, so
        // option can search the options at once.
        PollActivity poll = openPoll("poll2001");
        View screen = poll.findViewById(R.id.poll_content_recycler);
        assertTrue(StandIn.visibleText(screen).startsWith("Which sign makes the best friend?"));
        assertEquals("143 participants", text(screen, R.id.poll_participant));
        // Comments load apart from the poll itself, so they get their own wait.
        assertTrue(StandIn.waitFor(() -> comments(poll).contains("Cancer, obviously. We remember birthdays."), 20000));

        // A first vote needs no confirmation.
        option(poll, "Leo").performClick();
        // A first tap stores the vote locally under the poll's key. The value kept for Leo is 5,
        // and after the change below it becomes 12, the value for Pisces.
        assertEquals(Collections.singletonMap("poll2001", 5), PollStore.INSTANCE.getVotes());
        assertEquals("144 participants", text(screen, R.id.poll_participant));
        // reloadPoll drops the caches, so votes reads the server's tallies: Leo is 10 and Pisces
        // 18 after this first vote.
        assertEquals(Arrays.asList(10, 18), votes(reloadPoll("poll2001"), "Leo", "Pisces"));

        // Another option asks to change the vote.
        PollActivity again = reloadPoll("poll2001");
        // The check mark on Leo after a reload shows the stored vote survives dropping the caches.
        assertEquals(View.VISIBLE, option(again, "Leo").findViewById(R.id.poll_option_check).getVisibility());
        option(again, "Pisces").performClick();
        // Changing moves one vote: Leo goes from 10 to 9 and Pisces from 18 to 19. The participant
        // count is not asserted here.
        confirm(again, "Change my vote");
        assertEquals(Collections.singletonMap("poll2001", 12), PollStore.INSTANCE.getVotes());
        assertEquals(Arrays.asList(9, 19), votes(reloadPoll("poll2001"), "Leo", "Pisces"));

        // The voted option asks to cancel it.
        PollActivity last = reloadPoll("poll2001");
        option(last, "Pisces").performClick();
        // Cancelling removes the only stored entry. Participants fall from 144 back to 143, and
        // the tallies end at Leo 9 and Pisces 18.
        confirm(last, "Cancel my vote");
        assertTrue(PollStore.INSTANCE.getVotes().isEmpty());
        assertEquals("143 participants", text(last.findViewById(R.id.poll_content_recycler), R.id.poll_participant));
        // The reload checks the server's view of both the tallies and the participant text, not
        // only the screen that made the change.
        PollActivity reloaded = reloadPoll("poll2001");
        assertEquals(Arrays.asList(9, 18), votes(reloaded, "Leo", "Pisces"));
        assertEquals("143 participants", text(reloaded.findViewById(R.id.poll_content_recycler), R.id.poll_participant));
    }

    @Test
    public void aClosedPollRefusesAVote() throws Exception {
        startClient();
        PollActivity poll = openPoll("poll2004");
        // The deadline line of a closed poll starts with "Closed: ", the same prefix the list row
        // showed for poll2004.
        assertTrue(text(poll.findViewById(R.id.poll_content_recycler), R.id.poll_deadline_text).startsWith("Closed: "));

        // The tap on a closed poll only shows the toast. Nothing is stored locally, and the server
        // tally for Water stays 16.
        option(poll, "Water").performClick();
        assertEquals(poll.getString(R.string.toast_poll_closed), toast());
        assertTrue(PollStore.INSTANCE.getVotes().isEmpty());
        assertEquals(Arrays.asList(16), votes(reloadPoll("poll2004"), "Water"));
    }

    @Test
    public void twoQuickTapsOnCancelMyVoteCancelTheVoteOnlyOnce() throws Exception {
        startClient();
        PollActivity poll = openPoll("poll2003");
        // The starting tally is read rather than fixed, because earlier tests post to the same
        // server, which keeps what it receives for the whole run.
        int tally = votes(poll, "Sometimes").get(0);
        option(poll, "Sometimes").performClick();
        PollActivity again = reloadPoll("poll2003");
        // For example, a tally of 30 reads 31 after the vote.
        assertEquals(Arrays.asList(tally + 1), votes(again, "Sometimes"));

        // The second tap comes within the panel's 180 ms slide-out.
        option(again, "Sometimes").performClick();
        View action = again.findViewById(R.id.poll_confirm_action);
        // A click listener on the action marks the panel as ready to take taps.
        assertTrue(StandIn.waitFor(action::hasOnClickListeners, 5000));
        action.performClick();
        // Both taps land with no looper idle between them. With 31 the reload must then show 30,
        // not 29.
        action.performClick();
        assertTrue(StandIn.waitFor(() -> !again.findViewById(R.id.poll_confirm_layout).isShown(), 5000));
        assertEquals(Arrays.asList(tally), votes(reloadPoll("poll2003"), "Sometimes"));
    }

    // ---- the trends tab ------------------------------------------------------------------------

    @Test
    public void theTrendsTabListsTheTrendsOpensOneAndMyPhotos() throws Exception {
        MainActivity main = startMain();
        tab(main, 3);
        RecyclerView list = main.findViewById(R.id.trend_recycler);
        // Three trends are expected: SUNSET, CHARM and t3003.
        assertTrue(StandIn.waitFor(() -> keys(feed(list)).size() == 3, 20000));

        assertEquals(Arrays.asList(SUNSET, CHARM, "t3003"), keys(feed(list)));
        // Row 2 is t3003, which the list marks as closed.
        assertTrue(showRow(list, 2, "Zodiac desk setup\nClosed\n"));

        // The My Photos intent is taken from nextStarted before openTrendRow runs, so each read
        // gets the intent of its own tap.
        main.findViewById(R.id.trend_my_photos).performClick();
        assertEquals(MyPhotosActivity.class.getName(), StandIn.nextStarted().getComponent().getClassName());
        Intent trend = openTrendRow(main, 0);
        assertEquals(SUNSET, trend.getStringExtra("trend_key"));
        assertEquals("Show your sunset", trend.getStringExtra("trend_title"));
    }

    // ---- a trend's photo grids and its post button --------------------------------------------

    @Test
    public void aTrendShowsItsPhotosByLikesAndByTimeAndItsPostButtonCropsAPhotoForPosting() throws Exception {
        MainActivity main = startMain();
        tab(main, 3);
        TrendActivity trend = this.<TrendActivity>open(openTrendRow(main, 0)).get();
        assertEquals("Show your sunset", text(trend.getWindow().getDecorView(), R.id.header_title));
        // The pager and FAB ids come from app.config.ViewIds, not from R.
        ViewPager pager = trend.findViewById(app.config.ViewIds.trend_pager);
        assertEquals("Hot", pager.getAdapter().getPageTitle(0));
        assertEquals("Recent", pager.getAdapter().getPageTitle(1));
        // grid returns an empty list until a PhotoFragment with that sort has a view, so the wait
        // also covers both pages being created.
        assertTrue(StandIn.waitFor(() -> grid(trend, SortOrder.TIME).size() == 3 && grid(trend, SortOrder.LIKES).size() == 3, 20000));
        // The Hot page sorts by likes and puts ph7003 first, while Recent sorts by time and starts
        // at ph7001. These grids stay fixed because no test posts to SUNSET.
        assertEquals(Arrays.asList("ph7003", "ph7001", "ph7002"), grid(trend, SortOrder.LIKES));
        assertEquals(Arrays.asList("ph7001", "ph7002", "ph7003"), grid(trend, SortOrder.TIME));

        // Not posted yet and no draft: the button picks and crops a photo, then opens the post screen.
        assertEquals(View.VISIBLE, trend.findViewById(app.config.ViewIds.trend_post_fab_enable).getVisibility());
        assertEquals(View.GONE, trend.findViewById(app.config.ViewIds.trend_post_fab_disable).getVisibility());
        trend.findViewById(app.config.ViewIds.trend_post_fab_enable).performClick();
        Intent cropIntent = StandIn.nextStarted();
        // The crop screen is created from the intent the FAB started. Its own picker request is
        // then answered with a 40x90 red JPEG written to the cache folder.
        CropImageActivity crop = this.<CropImageActivity>open(cropIntent).get();
        shadowOf(crop).receiveResult(StandIn.nextStarted(), Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(jpeg("picked.jpg", Color.RED))));
        CropImageView cropView = firstOf(crop.getWindow().getDecorView(), CropImageView.class);
        // The picked image loads asynchronously, so Crop is pressed only once a cropped image can
        // be produced.
        assertTrue(StandIn.waitFor(() -> cropView.getCroppedImage() != null, 5000));
        clickText(crop.getWindow().getDecorView(), "Crop");
        assertTrue(crop.isFinishing());
        // The crop's result code and intent are handed back to TrendActivity as the system would
        // do on return. That makes TrendActivity start PostPhotoActivity.
        shadowOf(trend).receiveResult(cropIntent, shadowOf(crop).getResultCode(), shadowOf(crop).getResultIntent());

        Intent post = StandIn.nextStarted();
        assertEquals(PostPhotoActivity.class.getName(), post.getComponent().getClassName());
        assertEquals(SUNSET, post.getStringExtra("trend_key"));
        // photo_path must name a file that holds data, which is the cropped picture.
        assertTrue(new File(post.getStringExtra("photo_path")).length() > 0);
    }

    @Test
    public void theTrendScreensCloseWithAToastWithoutTheirTrendOrTheirPhoto() throws Exception {
        startClient();
        // A later start dropped the caches: the trend is not loaded, so there is nothing to show.
        api.clearCaches();
        TrendActivity trend = this.<TrendActivity>open(new Intent(context, TrendActivity.class)
                .putExtra("trend_key", SUNSET).putExtra("trend_title", "Show your sunset")).get();
        assertTrue(trend.isFinishing());
        assertEquals(trend.getString(R.string.toast_fail_load_trend), toast());

        // The trend list is loaded again, so the next failure comes only from the photo. gone.jpg
        // is never written.
        api.getTrends().getLoader().loadNext();
        assertTrue(StandIn.waitFor(() -> api.getTrends().getReader().findTrend(CHARM) != null, 20000));
        // Resetting drops the first toast, so the next check can't pass on a leftover toast with
        // the same text.
        ShadowToast.reset();
        PostPhotoActivity post = this.<PostPhotoActivity>open(postIntent(CHARM, new File(context.getCacheDir(), "gone.jpg"))).get();
        assertTrue(post.isFinishing());
        assertEquals(post.getString(R.string.toast_fail_load_trend), toast());
    }

    // ---- posting a photo, the posted-once rule and the draft ----------------------------------

    @Test
    public void aPostedPhotoReachesTheTrendOnlyOnceAndAPhotoNotSentIsKeptAsADraft() throws Exception {
        MainActivity main = startMain();
        tab(main, 3);
        // Row 1 is CHARM, the only trend the tests post to.
        TrendActivity trend = this.<TrendActivity>open(openTrendRow(main, 1)).get();
        // At least two, not an exact count, because photos posted to CHARM by earlier tests stay
        // on the server.
        assertTrue(StandIn.waitFor(() -> grid(trend, SortOrder.TIME).size() >= 2, 20000));

        String key = post(CHARM, "My grandfather's coin");
        // Posting records CHARM in the posted ids, which is what swaps the enabled FAB for the
        // disabled one.
        assertTrue(TrendPrefs.instance.getPostedIds().contains(CHARM));
        assertEquals(key, grid(trend, SortOrder.TIME).get(0));
        assertEquals(View.VISIBLE, trend.findViewById(app.config.ViewIds.trend_post_fab_disable).getVisibility());
        // The disabled FAB still takes clicks, and each click only shows the twice-posted toast.
        trend.findViewById(app.config.ViewIds.trend_post_fab_disable).performClick();
        assertEquals(trend.getString(R.string.toast_cant_post_photo_twice), toast());

        // The server lists it: a fresh start of the trend loads it from there.
        api.clearCaches();
        // After dropping the caches, the trend list must be loaded before trendIntent can look up
        // CHARM's title.
        api.getTrends().getLoader().loadNext();
        assertTrue(StandIn.waitFor(() -> api.getTrends().getReader().findTrend(CHARM) != null, 20000));
        TrendActivity again = this.<TrendActivity>open(trendIntent(CHARM)).get();
        assertTrue(StandIn.waitFor(() -> grid(again, SortOrder.TIME).contains(key), 20000));
        assertEquals(key, grid(again, SortOrder.TIME).get(0));
        // The content comes from the client's photo query, so it is what the server returned, not
        // the text kept on the post screen.
        assertEquals("My grandfather's coin", photo(key).getContent());

        // A second photo for the same trend is refused, and leaving keeps it as a draft.
        PostPhotoActivity second = this.<PostPhotoActivity>open(postIntent(CHARM, jpeg("second.jpg", Color.BLUE))).get();
        ((EditText) second.findViewById(R.id.post_photo_input)).setText("Another charm");
        // The submit is refused because CHARM is already in the posted ids. The screen stays open,
        // so the header's left button is what leaves it.
        second.findViewById(R.id.post_photo_submit).performClick();
        assertEquals(second.getString(R.string.toast_cant_post_photo_twice), toast());
        second.findViewById(R.id.header_left_button).performClick();
        assertTrue(second.isFinishing());
        PhotoDraft draft = PhotoDraftCache.INSTANCE.findDraftByTarget(CHARM);
        assertNotNull(draft);
        assertEquals("Another charm", draft.getContent());
        assertTrue(new File(draft.getPath()).exists());
        // The draft's file exists while second.jpg is gone from the cache folder, so saving the
        // draft moved the picture out of the cache.
        assertFalse(new File(context.getCacheDir(), "second.jpg").exists());
    }

    // ---- a photo's detail: report, delete one's own -------------------------------------------

    @Test
    public void aPhotoShowsItsCommentsAndAReportNeedsAReasonOrAMessage() throws Exception {
        startClient();
        PhotoActivity photo = openPhoto("ph7001");
        View screen = photo.findViewById(R.id.photo_content_recycler);
        assertEquals("Sunset over the harbour", text(screen, R.id.photo_content_text));
        assertEquals("Stella", text(screen, R.id.photo_content_author_name));
        // The seeded photo shows the image its storage object holds.
        ImageView image = screen.findViewById(R.id.photo_large);
        assertTrue(StandIn.waitFor(() -> image.getDrawable() != null, 20000));
        // The image view holds a RoundedDrawable, so getSourceBitmap reads the unrounded bitmap.
        // Its first pixel must equal the colour the seeded storage object was made with.
        assertEquals(0xFFF08030, ((RoundedDrawable) image.getDrawable()).getSourceBitmap().getPixel(0, 0));
        assertTrue(StandIn.waitFor(() -> commentsOf(photo).contains("Beautiful colours!"), 20000));

        screen.findViewById(R.id.photo_content_action).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        View report = dialog.getWindow().getDecorView();
        // A submit with neither a reason nor a message only shows the toast and leaves the dialog
        // open.
        report.findViewById(R.id.report_submit).performClick();
        assertEquals(photo.getString(R.string.toast_empty_report), toast());
        assertTrue(dialog.isShowing());

        // The reason list fills asynchronously, so the test waits for "Spam" to appear before
        // clicking it.
        assertTrue(StandIn.waitFor(() -> StandIn.visibleText(report).contains("Spam"), 5000));
        clickText(report, "Spam");
        ((EditText) report.findViewById(R.id.report_input)).setText("Not a sunset photo");
        report.findViewById(R.id.report_submit).performClick();
        // The dialog closes only after the report is answered, hence the long wait before reading
        // the sent toast.
        assertTrue(StandIn.waitFor(() -> !dialog.isShowing(), 20000));
        assertEquals(photo.getString(R.string.toast_report_sent), toast());
    }

    @Test
    public void theOwnerDeletesTheirPhotoAndTheServerMarksItDeletedByThem() throws Exception {
        startMain();
        // MainActivity sends the statistics 5-15 s after the start; the server's answer holds the user id.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(16));
        assertTrue(StandIn.waitFor(() -> UserProfile.INSTANCE.getUserId() != null, 20000));
        // The post happens only once the user id is known, because the delete check later expects
        // the server to see the photo as this user's.
        String key = post(CHARM, "Lucky socks");

        PhotoActivity photo = openPhoto(key);
        // On the user's own photo, the action opens the delete dialog, as the text check below
        // confirms.
        photo.findViewById(R.id.photo_content_action).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(StandIn.visibleText(dialog.getWindow().getDecorView()).contains(photo.getString(R.string.dialog_delete_photo)));
        clickText(dialog.getWindow().getDecorView(), photo.getString(R.string.label_delete));
        assertTrue(StandIn.waitFor(photo::isFinishing, 20000));
        assertEquals(photo.getString(R.string.toast_photo_deleted), toast());
        // Deleting removes CHARM from the posted ids, so the posted-once rule stops blocking
        // CHARM. It also removes the photo's local cache row.
        assertFalse(TrendPrefs.instance.getPostedIds().contains(CHARM));
        assertNull(PhotoCache.INSTANCE.findTrendPhoto(key));

        // With the caches dropped, the reopened screen reads the photo from the server, which
        // shows the deleted layout with the deleted-by-self reason.
        api.clearCaches();
        PhotoActivity reloaded = openPhoto(key);
        assertTrue(StandIn.waitFor(() -> reloaded.findViewById(R.id.photo_deleted_layout).isShown(), 20000));
        assertEquals(photo.getString(R.string.content_deleted_by_self), text(reloaded.getWindow().getDecorView(), R.id.photo_deleted_reason));
    }

    // ---- my photos -------------------------------------------------------------------------------

    @Test
    public void myPhotosListsOwnedAndLikedPhotosAndRefreshesTheOwnedOnesStatus() throws Exception {
        startMain();
        String mine = post(CHARM, "Horseshoe on the door");
        like("ph7004");
        like("ph7005");
        // Another user likes the photo: no second app runs here, so the like goes straight to the stand-in.
        likeAsAnotherUser(mine);

        MyPhotosActivity my = this.<MyPhotosActivity>open(new Intent(context, MyPhotosActivity.class)).get();
        ViewPager pager = my.findViewById(R.id.my_photos_pager);
        // The page titles carry counts: one owned photo and two liked ones, since startServer
        // emptied the cache of earlier rows.
        assertEquals("Posts 1", pager.getAdapter().getPageTitle(0));
        assertEquals("Likes 2", pager.getAdapter().getPageTitle(1));
        assertTrue(StandIn.waitFor(() -> !myPhotos(my, TrendSource.LIKED).isEmpty(), 5000));
        assertTrue(myPhotos(my, TrendSource.OWNED).startsWith("Horseshoe on the door\n"));
        // Each liked card reads as content, author and like count, each on its own line.
        assertEquals("Grandmother's ring\nNoah\n7\nA four-leaf clover in a book\nIris\n3\n", myPhotos(my, TrendSource.LIKED));

        // The owned card asks for its status and shows the server's like count.
        assertTrue(StandIn.waitFor(() -> PhotoCache.INSTANCE.findTrendPhoto(mine).getCounter().getLike() == 1, 20000));
        RecyclerView owned = page(my, TrendSource.OWNED).requireView().findViewById(R.id.my_photos_recycler);
        assertEquals("1", text(owned.findViewHolderForAdapterPosition(0).itemView, R.id.photo_card_like_text));
    }

    // ---- the drafts list -------------------------------------------------------------------------

    @Test
    public void theDraftsListEditsDeletesAndClearsDrafts() throws Exception {
        startMain();
        long first = leaveDraft(CHARM, "first.jpg", "First try");
        long second = leaveDraft(CHARM, "second.jpg", "Second try");
        // The path is read now because the draft row is gone once it is deleted.
        String secondPath = PhotoDraftCache.INSTANCE.findDraftById(second).getPath();

        MyPhotosActivity my = this.<MyPhotosActivity>open(new Intent(context, MyPhotosActivity.class)).get();
        assertEquals("2", text(my.getWindow().getDecorView(), R.id.my_photos_draft_count));
        my.findViewById(R.id.header_right_button).performClick();
        Intent listIntent = StandIn.nextStarted();
        assertEquals(DraftListActivity.class.getName(), listIntent.getComponent().getClassName());
        DraftListActivity drafts = this.<DraftListActivity>open(listIntent).get();
        RecyclerView rows = drafts.findViewById(app.config.ViewIds.photo_draft_recycler);
        assertTrue(StandIn.visibleText(rows).contains("My lucky charm\nFirst try\n"));
        assertTrue(StandIn.visibleText(rows).contains("My lucky charm\nSecond try\n"));

        // A tap opens the draft for editing.
        rows.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.holder_container).performClick();
        Intent edit = StandIn.nextStarted();
        assertEquals(first, edit.getLongExtra("draft_id", -1));
        PostPhotoActivity editor = this.<PostPhotoActivity>open(edit).get();
        assertEquals("First try", ((EditText) editor.findViewById(R.id.post_photo_input)).getText().toString());

        // Edit mode: deleting with nothing selected is refused; the selected draft goes.
        drafts.findViewById(R.id.header_right_button).performClick();
        drafts.findViewById(app.config.ViewIds.photo_draft_delete).performClick();
        assertEquals(drafts.getString(R.string.toast_no_photo_draft_selected), toast());
        rows.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.holder_container).performClick();
        // Selecting row 1, the second draft, makes the delete label count one selection.
        assertEquals("Delete (1)", text(drafts.getWindow().getDecorView(), app.config.ViewIds.photo_draft_delete_text));
        drafts.findViewById(app.config.ViewIds.photo_draft_delete).performClick();
        clickText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), drafts.getString(R.string.dialog_yes));
        // Only the first draft remains after the confirmation, and the second draft's file is
        // removed with it.
        assertEquals(Collections.singletonList(first), draftIds());
        assertFalse(new File(secondPath).exists());

        // Clear all.
        drafts.findViewById(R.id.header_right_button).performClick();
        drafts.findViewById(app.config.ViewIds.photo_draft_clear).performClick();
        clickText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), drafts.getString(R.string.dialog_yes));
        assertTrue(draftIds().isEmpty());
        assertEquals(View.VISIBLE, drafts.findViewById(app.config.ViewIds.photo_draft_empty).getVisibility());
        // After clearing, no "trend" folder may remain in the files directory.
        assertFalse(new File(context.getFilesDir(), "trend").exists());
    }

    // ---- steps -------------------------------------------------------------------------------

    /** Opens the activity that an intent names, as the system would, and keeps it to close later. */
    private <T extends Activity> ActivityController<T> open(Intent intent) throws ClassNotFoundException {
        // Callers call get() on the returned controller to reach the activity. The controller is
        // kept so that closeScreens can end it.
        ActivityController<T> screen = StandIn.open(intent);
        opened.add(screen);
        return screen;
    }

    /** Starts the app as a returning user: the splash boots the client, then MainActivity opens. */
    private MainActivity startMain() throws Exception {
        AppPrefs.instance.setZodiacChosen(true);
        UserPrefs.INSTANCE.setZodiac(ZodiacSign.LEO);
        open(new Intent(context, SplashActivity.class));
        // A one-element array lets the lambda store the intent, because a lambda can only capture
        // effectively final locals.
        Intent[] next = new Intent[1];
        assertTrue(StandIn.waitFor(() -> (next[0] = StandIn.nextStarted()) != null, 20000));
        assertEquals(MainActivity.class.getName(), next[0].getComponent().getClassName());
        // The splash leaves after its animation; here the start check has answered by then.
        assertTrue(StandIn.waitFor(api::getReady, 20000));
        return this.<MainActivity>open(next[0]).get();
    }

    /** The Splash's start steps without its screen: drop the caches, then check the server. */
    private void startClient() {
        AppPrefs.instance.setZodiacChosen(true);
        UserPrefs.INSTANCE.setZodiac(ZodiacSign.LEO);
        // Caches are dropped before initialize, so polls and trends come from the server, as after
        // the splash.
        api.clearCaches();
        api.initialize(status -> kotlin.Unit.INSTANCE);
        assertTrue(StandIn.waitFor(() -> api.getReady(), 20000));
    }

    private static void tab(MainActivity main, int index) {
        ((ViewGroup) main.findViewById(R.id.navigation)).getChildAt(index).performClick();
    }

    /**
     * Scrolls the list to a row until the screen shows this text in it (the scroll is asked again
     * while waiting: events of earlier tests' calls may scroll the list to their own row).
     */
    /** The like counts the poll tab shows for poll2002 and the trend tab for the sunset trend. */
    private static String[] likeTexts(MainActivity main) {
        tab(main, 2);
        RecyclerView polls = main.findViewById(R.id.poll_recycler);
        assertTrue(showRow(polls, 1, "Do you read your horoscope every morning?"));
        tab(main, 3);
        RecyclerView trends = main.findViewById(R.id.trend_recycler);
        assertTrue(showRow(trends, 0, "Show your sunset"));
        return new String[]{text(polls.findViewHolderForAdapterPosition(1).itemView, R.id.poll_like_text),
                text(trends.findViewHolderForAdapterPosition(0).itemView, R.id.trend_like_text)};
    }

    /**
     * Each attempt looks up the bound holder for the position. If it is missing or lacks the text,
     * the scroll is asked again. The result is true only if the text is seen within 5000 ms.
     */
    private static boolean showRow(RecyclerView list, int position, String text) {
        return StandIn.waitFor(() -> {
            RecyclerView.ViewHolder row = list.findViewHolderForAdapterPosition(position);
            if (row != null && StandIn.visibleText(row.itemView).contains(text)) return true;
            list.scrollToPosition(position);
            return false;
        }, 5000);
    }

    private static List<Object> feed(RecyclerView list) {
        // Reads the adapter's items list directly. It may hold entries other than polls, trends
        // and photos, which keys skips.
        return ((app.ads.mapping.FeedAdapter) list.getAdapter()).items;
    }

    /**
     * Keeps the feed order and skips every item that is not a Poll, Trend or Photo.
     */
    private static List<String> keys(List<Object> items) {
        List<String> out = new ArrayList<>();
        for (Object item : items) {
            if (item instanceof Poll) out.add(((Poll) item).getKey());
            else if (item instanceof Trend) out.add(((Trend) item).getKey());
            else if (item instanceof Photo) out.add(((Photo) item).getKey());
        }
        return out;
    }

    private PollActivity openPoll(String key) throws Exception {
        // The helper waits for both the loaded layout and the options holder before returning.
        PollActivity poll = this.<PollActivity>open(new Intent(context, PollActivity.class).putExtra("poll_key", key)).get();
        assertTrue(StandIn.waitFor(() -> poll.findViewById(R.id.poll_loaded_layout).isShown()
                && poll.findViewById(R.id.poll_options_holder) != null, 20000));
        return poll;
    }

    /** What a later start shows: the caches are dropped and the poll comes from the server again. */
    private PollActivity reloadPoll(String key) throws Exception {
        // Dropping the caches first makes both the screen and votes read the poll from the server.
        api.clearCaches();
        return openPoll(key);
    }

    /**
     * Matches the option's shown text exactly and assumes every child of the holder is a
     * PollOptionView. If nothing matches, an AssertionError names the missing option.
     */
    private static PollOptionView option(PollActivity poll, String text) {
        ViewGroup holder = poll.findViewById(R.id.poll_options_holder);
        for (int i = 0; i < holder.getChildCount(); i++) {
            PollOptionView option = (PollOptionView) holder.getChildAt(i);
            if (text.equals(((TextView) option.findViewById(R.id.poll_option_shown_text)).getText().toString())) return option;
        }
        throw new AssertionError("no option " + text);
    }

    /** The tallies of the named options in the poll the screen loaded. */
    private List<Integer> votes(PollActivity poll, String... texts) {
        // The poll is looked up by the screen's own poll_key. Results follow the order of texts,
        // and a text with no matching option adds nothing, which makes the list shorter.
        Poll loaded = api.getPolls().getQuery().getPoll(poll.getIntent().getStringExtra("poll_key"));
        List<Integer> out = new ArrayList<>();
        for (String t : texts)
            for (Option o : loaded.getOptions()) if (o.getText().equals(t)) out.add(o.getVote());
        return out;
    }

    /** Waits for the confirmation panel with this label and taps its action. */
    private static void confirm(PollActivity poll, String label) {
        View action = poll.findViewById(R.id.poll_confirm_action);
        assertTrue(StandIn.waitFor(action::hasOnClickListeners, 5000));
        // The label is checked before the tap, so a cancel panel can't pass for a change panel.
        assertEquals(label, text(poll.getWindow().getDecorView(), R.id.poll_confirm_action_text));
        action.performClick();
        assertTrue(StandIn.waitFor(() -> !poll.findViewById(R.id.poll_confirm_layout).isShown(), 5000));
    }

    private static List<String> comments(PollActivity poll) {
        // Reads the comment adapter's items and keeps only Comment contents, like the photo
        // variant below.
        return contents(((app.comment.CommentAdapter) ((RecyclerView) poll.findViewById(R.id.poll_content_recycler)).getAdapter()).items);
    }

    private static List<String> commentsOf(PhotoActivity photo) {
        return contents(((app.comment.CommentAdapter) ((RecyclerView) photo.findViewById(R.id.photo_content_recycler)).getAdapter()).items);
    }

    private static List<String> contents(List<Object> items) {
        List<String> out = new ArrayList<>();
        for (Object item : items) if (item instanceof Comment) out.add(((Comment) item).getContent());
        return out;
    }

    /** Taps the trends tab's row at this position and returns the intent it starts. */
    private static Intent openTrendRow(MainActivity main, int position) {
        RecyclerView list = main.findViewById(R.id.trend_recycler);
        assertTrue(StandIn.waitFor(() -> keys(feed(list)).size() == 3, 20000));
        // The row's own title, read from the feed, is the text waited for, so any of the three
        // rows can be opened by position.
        assertTrue(showRow(list, position, ((Trend) feed(list).get(position)).getTitle()));
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
        Intent intent = StandIn.nextStarted();
        assertEquals(TrendActivity.class.getName(), intent.getComponent().getClassName());
        return intent;
    }

    private Intent trendIntent(String key) {
        // The trend must already be loaded, because findTrend's result is used directly for the
        // title.
        Trend trend = api.getTrends().getReader().findTrend(key);
        return new Intent(context, TrendActivity.class).putExtra("trend_key", key).putExtra("trend_title", trend.getTitle());
    }

    /** The photo keys of a trend's grid, as its adapter holds them. */
    private static List<String> grid(TrendActivity trend, SortOrder sort) {
        // The sort argument is compared by identity against the enum value. A fragment whose view
        // is not created yet is skipped, which gives an empty list.
        for (Fragment f : trend.getSupportFragmentManager().getFragments())
            if (f instanceof PhotoFragment && sort == f.requireArguments().getSerializable("sort_key") && f.getView() != null)
                return keys(feed(f.requireView().findViewById(R.id.photo_recycler)));
        return Collections.emptyList();
    }

    private Photo photo(String key) {
        return api.getTrends().getPhotos().getPhotoQuery().getPhoto(key);
    }

    /** A small photo in the app's cache folder, as the crop screen leaves one. */
    private File jpeg(String name, int color) throws Exception {
        // A 40x90 bitmap filled with one colour and saved as a JPEG at quality 90. The assertion
        // fails the test if compress reports failure.
        Bitmap bitmap = Bitmap.createBitmap(40, 90, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        File file = new File(context.getCacheDir(), name);
        try (OutputStream out = new FileOutputStream(file)) {
            assertTrue(bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out));
        }
        return file;
    }

    /** The intent TrendActivity starts after a crop. */
    private Intent postIntent(String trend, File photo) {
        // Carries the trend_key and photo_path extras, the same ones read from the intent after a
        // crop.
        return new Intent(context, PostPhotoActivity.class).putExtra("trend_key", trend).putExtra("photo_path", photo.getPath());
    }

    /** Posts a photo with this text to a loaded trend through the post screen; returns its key. */
    private String post(String trend, String content) throws Exception {
        assertTrue(StandIn.waitFor(() -> api.getTrends().getReader().findTrend(trend) != null, 20000));
        // The file name comes from the content's hashCode, so posts with the same content reuse
        // one file name.
        PostPhotoActivity post = this.<PostPhotoActivity>open(postIntent(trend, jpeg(content.hashCode() + ".jpg", Color.GREEN))).get();
        ((EditText) post.findViewById(R.id.post_photo_input)).setText(content);
        post.findViewById(R.id.post_photo_submit).performClick();
        assertTrue(StandIn.waitFor(post::isFinishing, 20000));
        assertEquals(post.getString(R.string.toast_photo_posted), toast());
        // The key returned is the first entry of the TIME list, where the posting test expects the
        // new photo.
        return api.getTrends().getPhotos().getPhotoQuery().getTargetList(trend, SortOrder.TIME).get(0);
    }

    /** Opens the post screen for a photo, writes a text and leaves without sending; returns the draft id. */
    private long leaveDraft(String trend, String file, String content) throws Exception {
        assertTrue(StandIn.waitFor(() -> api.getTrends().getReader().findTrend(trend) != null, 20000));
        // A yellow JPEG is written under the given name, and leaving through the header's left
        // button must show the draft-saved toast.
        PostPhotoActivity post = this.<PostPhotoActivity>open(postIntent(trend, jpeg(file, Color.YELLOW))).get();
        ((EditText) post.findViewById(R.id.post_photo_input)).setText(content);
        post.findViewById(R.id.header_left_button).performClick();
        assertEquals(post.getString(R.string.toast_photo_draft_saved), toast());
        List<Long> ids = draftIds();
        // Returns the last listed draft id, which assumes listDrafts puts the newest draft last.
        return ids.get(ids.size() - 1);
    }

    private static List<Long> draftIds() {
        List<Long> out = new ArrayList<>();
        for (PhotoDraft d : PhotoDraftCache.INSTANCE.listDrafts()) out.add(d.getId());
        return out;
    }

    private PhotoActivity openPhoto(String key) throws Exception {
        // The helper waits until the loaded layout shows and the action button exists, so callers
        // can tap it at once.
        PhotoActivity photo = this.<PhotoActivity>open(new Intent(context, PhotoActivity.class).putExtra("photo_key", key)).get();
        assertTrue(StandIn.waitFor(() -> photo.findViewById(R.id.photo_loaded_layout).isShown()
                && photo.findViewById(R.id.photo_content_action) != null, 20000));
        return photo;
    }

    /** Likes a photo with the heart of its detail screen. */
    private void like(String key) throws Exception {
        PhotoActivity photo = openPhoto(key);
        photo.findViewById(R.id.bottom_actionbar_like).performClick();
        // The like counts as done once the local cache marks the photo liked.
        assertTrue(StandIn.waitFor(() -> PhotoCache.INSTANCE.isLiked(key), 20000));
    }

    private static void likeAsAnotherUser(String key) throws Exception {
        // Posts a form body to /like/sync with the server's api key and a device id other than the
        // app's, and requires a 200 response.
        HttpURLConnection http = (HttpURLConnection) new URL(StandIn.server().baseUrl() + "/like/sync").openConnection();
        http.setRequestMethod("POST");
        http.setDoOutput(true);
        http.setRequestProperty("api-key", StandIn.server().apiKey());
        http.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try (OutputStream out = http.getOutputStream()) {
            // The key is put in the body unencoded, which works for the plain keys these tests
            // use.
            out.write(("key=" + key + "&like=true&device_id=another-device").getBytes(StandardCharsets.UTF_8));
        }
        assertEquals(200, http.getResponseCode());
    }

    private static MyPhotoFragment page(MyPhotosActivity my, TrendSource source) {
        for (Fragment f : my.getSupportFragmentManager().getFragments())
            if (f instanceof MyPhotoFragment && ((MyPhotoFragment) f).getPage() == source) return (MyPhotoFragment) f;
        throw new AssertionError("no page " + source);
    }

    private static String myPhotos(MyPhotosActivity my, TrendSource source) {
        return StandIn.visibleText(page(my, source).requireView().findViewById(R.id.my_photos_recycler));
    }

    /** The latest toast, once the main looper has shown the ones posted to it. */
    private static String toast() {
        // Idling runs the toasts posted to the main looper. The latest toast is returned even if
        // an earlier step showed it.
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowToast.getTextOfLatestToast();
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static <T extends View> T firstOf(View view, Class<T> type) {
        // Searches depth-first, checking the view itself before its children, and returns null if
        // nothing matches.
        if (type.isInstance(view)) return type.cast(view);
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = firstOf(((ViewGroup) view).getChildAt(i), type);
                if (found != null) return found;
            }
        return null;
    }

    /** Taps the view whose text is this (the dialog stand-in's buttons have no ids). */
    private static void clickText(View root, String text) {
        View found = find(root, text);
        assertNotNull("no view with text " + text, found);
        found.performClick();
    }

    private static View find(View view, String text) {
        // Matches the whole text exactly, then climbs to the nearest ancestor with a click
        // listener, because the label itself may not hold one. If no ancestor has a listener, it
        // returns the topmost View ancestor.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            View v = view;
            while (!v.hasOnClickListeners() && v.getParent() instanceof View) v = (View) v.getParent();
            return v;
        }
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        return null;
    }
}
