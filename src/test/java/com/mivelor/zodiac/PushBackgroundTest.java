/*
 * Robolectric tests that run the app's push reception, the taps on its notifications, the Firebase
 * token and topic sync, the remote config and consent start-up, purchase restore, the install
 * referrer, the like-store migration and the idle restart. Each test starts from a server raised
 * in startServer with Leo as the chosen sign. Every screen is opened through openAs so that
 * closeScreens can tear the screens down in reverse order. Background work is awaited with
 * StandIn.waitFor up to a timeout, and closeScreens resets the global hooks so that one test's
 * time zone, purchases, config values or ad state never reach the next test.
 */
package com.mivelor.zodiac;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.util.Log;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.messaging.RemoteMessage;
import com.mivelor.zodiac.dao.model.Like;
import com.mivelor.zodiac.service.MessagingService;
import com.mivelor.zodiac.view.activity.MainActivity;
import com.mivelor.zodiac.view.activity.SplashActivity;
import com.mivelor.zodiac.view.activity.article.GalleryActivity;
import com.mivelor.zodiac.view.activity.poll.PollActivity;
import com.pixplicity.easyprefs.library.Prefs;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import ads.core.AdHolder;
import ads.core.AdManager;
import ads.core.ConsentPrefs;
import app.ads.units.AdUnits;
import app.analytics.ApiClient;
import app.analytics.AppHelper;
import app.billing.BillingCache;
import app.billing.SubscriptionManager;
import app.config.ViewIds;
import app.dao.LikeCache;
import app.model.Recurrence;
import app.model.ZodiacSign;
import app.notify.RemoteConfig;
import app.notify.RemoteConfig.RemoteKey;
import app.notify.TopicSubscriber;
import app.poll.ui.PollStore;
import app.prefs.AppPrefs;
import app.prefs.NotificationPrefs;
import app.prefs.UserPrefs;
import app.profile.UserProfile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Push, background work and the SDK bootstrap. Analytics has no test:
 * the analytics stand-in keeps no record of events (it only writes them to the Android log), and
 * the code's cut-off (2020-12-31) has passed, so every event is dropped before it would reach it.
 */
@RunWith(RobolectricTestRunner.class)
public class PushBackgroundTest {
    /**
     * Notification ids that the assertions pass to getNotification and tapOf when they look up
     * what the service posted for a post, a poll or a horoscope.
     */
    private static final int POST_ID = 125, POLL_ID = 135, HOROSCOPE_ID = 118;

    /**
     * Every controller that openAs created, in opening order, so that closeScreens can destroy the
     * latest screen first.
     */
    private final List<ActivityController<?>> opened = new ArrayList<>();
    /**
     * Default zone captured when the instance is built, and put back in closeScreens because tests
     * switch the JVM default to Paris or New York.
     */
    private final TimeZone zone = TimeZone.getDefault();
    private final Context app = ZodiacApp.instance;
    /**
     * Time in millis of the last Splash-to-main step in followFromSplash, 0 before the first one;
     * used to space the next tap at least 600 ms later.
     */
    private long lastFollow;

    /**
     * Runs before each test: raises the server and marks a sign as chosen, so the push-matching
     * cases below read Leo as the user's sign.
     */
    @Before
    public void startServer() {
        StandIn.server();
        AppPrefs.instance.setZodiacChosen(true);
        UserPrefs.INSTANCE.setZodiac(ZodiacSign.LEO);
    }

    @After
    public void closeScreens() {
        // A Splash's server check may still be answering: let its StatusHolder reach the main
        // thread now, so no event is left behind in EventBus's main poster for the next test.
        ApiClient api = ZodiacApp.Companion.getApiClient();
        // Waits up to 20 s for the client to stop connecting, so that its answer exists before the
        // main-thread flush below.
        StandIn.waitFor(() -> !api.getConnecting(), 20000);
        // A condition that never holds makes waitFor spend the full 200 ms, which gives the posted
        // status time to be delivered.
        StandIn.waitFor(() -> false, 200);
        TimeZone.setDefault(zone);
        // A null list clears the purchases a test set, for both the in-app and the subscription
        // product types.
        BillingClient.Stub.setPurchases("inapp", null);
        BillingClient.Stub.setPurchases("subs", null);
        // Null drops any console values, so the next test fetches none.
        FirebaseRemoteConfig.Stub.setValues(null);
        // A static flag that a restored subscription sets; it outlives the activities, so it is
        // reset by hand.
        SubscriptionManager.unlimitedAccess = false;
        // Re-enables every ad slot that a saved purchase may have disabled during the test.
        for (AdHolder slot : AdManager.getInstance().holders) slot.setDisabled(false);
        // Walks backwards so that a screen started from another one is destroyed before the screen
        // that started it.
        for (int i = opened.size() - 1; i >= 0; i--) {
            try {
                // Pause, stop and destroy are chained; a screen the app already finished throws
                // here, and the catch below swallows that.
                opened.get(i).pause().stop().destroy();
            } catch (RuntimeException ignored) {
                // already finished or destroyed by the app
            }
        }
    }

    // ---- Push reception ----------------------------------------------------------------------

    @Test
    public void aPushIsShownOnlyForItsSignSwitchHourAndDateAndOncePerDay() {
        // Paris is set before today() and hour() run, so that both values and the service's own
        // clock read the same zone.
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/Paris"));
        // Read once, so every payload below carries the same date and hour; today() first steps
        // past a closing hour.
        String today = today(), hour = hour();
        MessagingService service = service();

        // This payload has no zodiac and no hour key; like every payload up to the count below, it
        // must post nothing.
        service.onMessageReceived(push("debug", "false", "topic", "post", "title", "T", "content", "C", "date", today, "target", "POST_ENTITY_1001"));
        service.onMessageReceived(post("POST_ENTITY_1001", "true", "leo", today, hour));
        service.onMessageReceived(post("POST_ENTITY_1001", "false", "aries", today, hour));
        // An hour that does not match: 23 becomes "0" through the modulo, and any other hour
        // becomes the next one.
        service.onMessageReceived(post("POST_ENTITY_1001", "false", "leo", today, String.valueOf((Integer.parseInt(hour) + 1) % 24)));
        service.onMessageReceived(post("POST_ENTITY_1001", "false", "leo", yesterday(), hour));
        // With article pushes switched off, an otherwise matching post must be dropped; the switch
        // goes back on right after.
        UserPrefs.INSTANCE.setArticlePushEnabled(false);
        service.onMessageReceived(post("POST_ENTITY_1001", "false", "leo", today, hour));
        UserPrefs.INSTANCE.setArticlePushEnabled(true);
        service.onMessageReceived(horoscope("WEEK", today, hour)); // Paris is not in the Americas
        // This poll payload, sent before any vote is stored, must also leave no notification.
        service.onMessageReceived(push("debug", "false", "topic", "poll", "title", "T", "date", today, "hour", hour, "target", "poll2001"));
        // All eight payloads above were rejected, so nothing is posted yet.
        assertEquals(0, notifications().getAllNotifications().size());

        // The first fully matching post is shown, and today's date is written to the article
        // dates, which is what limits article pushes to one a day.
        service.onMessageReceived(post("POST_ENTITY_1001", "false", "leo", today, hour));
        assertEquals("POST_ENTITY_1001", tapOf(POST_ID).getStringExtra("push_target"));
        assertTrue(NotificationPrefs.instance.getArticleDates().contains(today));
        // A second post on the same day, this one for all signs, leaves the first post's tap
        // target in place.
        service.onMessageReceived(post("POST_ENTITY_1002", "false", "all", today, hour));
        assertEquals("POST_ENTITY_1001", tapOf(POST_ID).getStringExtra("push_target"));

        // After the switch to New York, today() and hour() are read again, because date and hour
        // can differ from Paris.
        TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
        service.onMessageReceived(horoscope("WEEK", today(), hour()));
        assertEquals("WEEK", tapOf(HOROSCOPE_ID).getStringExtra("push_target"));
        // The two notifications are the Paris post and this horoscope.
        assertEquals(2, notifications().getAllNotifications().size());
    }

    // ---- Show notifications ------------------------------------------------------------------

    @Test
    public void aTappedPushGoesThroughTheSplashToTheGalleryPostOrThePoll() throws Exception {
        String today = today(), hour = hour();
        // A stored vote on poll2001, unlike in the first test; with it the poll payload below does
        // post.
        PollStore.INSTANCE.setVotes(Collections.singletonMap("poll2001", 1)); // as the user's vote leaves it
        MessagingService service = service();
        // The topic is upper case here and the gallery flag is set, with zodiac "all", so it
        // matches Leo.
        service.onMessageReceived(push("debug", "false", "topic", "POST", "title", "Gallery", "content", "Ten looks",
                "gallery", "true", "zodiac", "all", "date", today, "hour", hour, "target", "POST_ENTITY_1004"));
        service.onMessageReceived(push("debug", "false", "topic", "poll", "title", "Poll", "image", "/images/poll.png",
                "date", today, "hour", hour, "target", "poll2001"));

        // Both payloads were posted, each under its own id and, as asserted next, on its own
        // channel.
        Notification post = notifications().getNotification(POST_ID), poll = notifications().getNotification(POLL_ID);
        assertEquals("notify_channel_post", post.getChannelId());
        assertEquals("notify_channel_poll", poll.getChannelId());
        // The intent that was saved inside the notification's PendingIntent, read back through the
        // Robolectric shadow.
        Intent tap = shadowOf(post.contentIntent).getSavedIntent();
        assertEquals(SplashActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals("PUSH", tap.getStringExtra("enter_from"));
        assertEquals("POST", tap.getStringExtra("push_topic"));
        assertTrue(tap.getBooleanExtra("push_gallery", false));

        // Goes from the tap to the Splash, then to Main, and returns the screen that Main starts
        // next.
        Intent gallery = followFromSplash(tap);
        assertEquals(GalleryActivity.class.getName(), gallery.getComponent().getClassName());
        assertEquals("POST_ENTITY_1004", gallery.getStringExtra("post_key"));
        // The Splash made the channels the notifications are posted on.
        NotificationManager manager = app.getSystemService(NotificationManager.class);
        assertNotNull(manager.getNotificationChannel(post.getChannelId()));
        assertNotNull(manager.getNotificationChannel(poll.getChannelId()));

        // A second follow; followFromSplash itself waits out the 500 ms guard after the first one.
        Intent pollScreen = followFromSplash(shadowOf(poll.contentIntent).getSavedIntent());
        assertEquals(PollActivity.class.getName(), pollScreen.getComponent().getClassName());
        assertEquals("poll2001", pollScreen.getStringExtra("poll_key"));
    }

    // ---- FCM token and topic sync ------------------------------------------------------------

    @Test
    public void theBackgroundTasksStoreTheNewTokenAndMoveTheTopicsOn() throws Exception {
        // What an older version left: another token and the horoscope-v2 topic.
        Prefs.putString("fcm_token", "stale-token");
        // A leftover flag for the v2 horoscope topic, which the sync must clear.
        Prefs.putBoolean("fcm_sub_horoscope_v2", true);
        openMainWhenReady();

        // The token that the Firebase instance-id call yields in this run; the sync must replace
        // "stale-token" with it.
        String token = FirebaseInstanceId.getInstance().getInstanceId().getResult().getToken();
        TopicSubscriber topics = TopicSubscriber.INSTANCE;
        // Polls for up to 20 s until the new token is stored and the v3, post and poll topics are
        // all subscribed.
        assertTrue(StandIn.waitFor(() -> token.equals(topics.getFcmToken()) && topics.isHoroscopeV3Subscribed()
                && topics.isPostSubscribed() && topics.isPollSubscribed(), 20000));
        // The old topic has been dropped, and the preview topic was never joined.
        assertFalse(topics.isHoroscopeV2Subscribed());
        assertFalse(topics.isPostPreviewSubscribed());
    }

    // ---- Remote config; ads and consent bootstrap --------------------------------------------

    @Test
    public void theSplashKeepsTheConfigDefaultsAsksForConsentAndGoesOnWithoutAnAd() throws Exception {
        // A value an earlier fetch stored stays; the keys the fetch does not bring keep their defaults.
        app.getSharedPreferences("remote_config_prefs", Context.MODE_PRIVATE).edit()
                .putBoolean("remote_config_ad_horoscope_enable", false).commit();
        // get() returns the Splash activity itself, so that its ad holder view can be checked
        // after it has moved on.
        SplashActivity splash = this.<SplashActivity>openAs(new Intent(app, SplashActivity.class)).get();

        // The Splash starts Main without first showing an ad.
        Intent next = nextStarted();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertFalse(splash.findViewById(ViewIds.splash_activity_ad_holder).isShown());
        // A consent record now exists, with free-user status off and personalized ads not allowed.
        assertNotNull(ConsentPrefs.INSTANCE.getConsent());
        assertFalse(ConsentPrefs.INSTANCE.isFreeUser());
        assertFalse(AdManager.getInstance().isPersonalizedAllowed());

        // The false stored before the fetch is still read back.
        assertFalse(RemoteConfig.INSTANCE.getBoolean(RemoteKey.AD_HOROSCOPE_ENABLE));
        // Keys that no fetch brought are read from their defaults: true, false and 24 here.
        assertTrue(RemoteConfig.INSTANCE.getBoolean(RemoteKey.AD_ARTICLE_EXIT_ENABLE));
        assertFalse(RemoteConfig.INSTANCE.getBoolean(RemoteKey.AD_MODULE_EXIT_ENABLE));
        assertEquals(24L, RemoteConfig.INSTANCE.getLong(RemoteKey.SYSTEM_MIN_SDK_VERSION));
    }

    /**
     * A saved purchase read at start-up disables the ad slots, so the main slot's queue asks for
     * no ad.
     */
    @Test
    public void aStartWithASavedPurchaseDisablesTheAdSlotsSoTheTodayPageAsksForNoAd() throws Exception {
        // What an earlier run saved after a purchase (the test's own call: the stand-in sells nothing).
        BillingCache.INSTANCE.savePurchasedSubscription(new Purchase("{\"productId\":\"zodiac_sub_monthly\","
                + "\"purchaseToken\":\"tok-2\",\"purchaseTime\":" + System.currentTimeMillis() + "}", "sig"));
        // The Splash first, then whatever it starts, which is opened in turn.
        openAs(new Intent(app, SplashActivity.class));
        openAs(nextStarted());
        // Runs the work still queued on the main looper before the ad state is read.
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(AdManager.getInstance().isPersonalized());
        // An empty queue in the main slot means no ad was requested for it.
        assertTrue(AdUnits.mainSlot.getQueue().ads.isEmpty());
    }

    @Test
    public void theSplashStoresTheValuesSetInTheConsoleButOneThatIsNoBoolean() throws Exception {
        // Two valid values and one that is no boolean; Map.of builds the fixed map that the
        // Firebase hook returns.
        FirebaseRemoteConfig.Stub.setValues(Map.of("ad_horoscope_enable", "false", "system_min_sdk_version", "21",
                "ad_article_exit_enable", "soon"));
        openAs(new Intent(app, SplashActivity.class));

        SharedPreferences prefs = app.getSharedPreferences("remote_config_prefs", Context.MODE_PRIVATE);
        // Waits up to 10 s until the fetched values have reached the prefs file.
        assertTrue(StandIn.waitFor(() -> prefs.contains("remote_config_ad_horoscope_enable"), 10000));
        assertFalse(RemoteConfig.INSTANCE.getBoolean(RemoteKey.AD_HOROSCOPE_ENABLE));
        // The fetched 21 replaces the default 24.
        assertEquals(21L, RemoteConfig.INSTANCE.getLong(RemoteKey.SYSTEM_MIN_SDK_VERSION));
        // The text "soon" cannot be read as a boolean, so that key is never written.
        assertFalse(prefs.contains("remote_config_ad_article_exit_enable"));
    }

    // ---- Background work after bootstrap; user profile/statistics upload ---------------------

    @Test
    public void onSuccessMainLoadsTheAccessOffersChecksForAnUpdateAndLaterUploadsTheStatistics() throws Exception {
        // Without this call the statistics sync has no device id to send.
        UserProfile.INSTANCE.fetchAdvertisingId(); // the Splash's step: the device id the sync sends
        openMainWhenReady();

        // Waits until an unlimited-access offer is cached for every Recurrence period.
        assertTrue(StandIn.waitFor(() -> Arrays.stream(Recurrence.values())
                .allMatch(p -> BillingCache.INSTANCE.getUnlimitedAccess(p) != null), 20000));
        assertEquals(Recurrence.YEARLY, BillingCache.INSTANCE.getUnlimitedAccess(Recurrence.YEARLY).getPeriod());
        // Null means that the update check found no newer version.
        assertNull(ZodiacApp.Companion.getNewerVersion());
        // 5-15 s later the statistics go up, and the id the server gives is kept.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
        // The looper was moved 15 s ahead, which covers the 5–15 s delay; the upload itself can
        // still take up to 20 s to return.
        assertTrue(StandIn.waitFor(() -> UserProfile.INSTANCE.getUserId() != null, 20000));
        // The id is "u" followed by one or more digits, for example "u42".
        assertTrue(UserProfile.INSTANCE.getUserId().matches("u\\d+"));
    }

    // ---- Purchase restore at start -----------------------------------------------------------

    @Test
    public void atStartAWishCoinOrAnExpiredPassStaysLockedAndAnOwnedSubscriptionUnlocks() throws Exception {
        // The test's own in-app purchases, through the billing stand-in's hook: a copper wish coin
        // and a yearly pass bought 400 days ago.
        long now = System.currentTimeMillis();
        // The age is 400 × 24 × 3600 × 1000L = 34,560,000,000 ms, which is past a year; the L
        // keeps the final product in long.
        BillingClient.Stub.setPurchases("inapp", Arrays.asList(purchase("zodiac.wishcoin.copper", "coin-1", now),
                purchase("zodiac.unlimited.yearly", "year-1", now - 400 * 24 * 3600 * 1000L)));
        openMainWhenReady();
        // The in-app check waits for the passes on offer, then finds the yearly one expired.
        assertTrue(StandIn.waitFor(() -> BillingCache.INSTANCE.getUnlimitedAccess(Recurrence.YEARLY) != null, 20000));
        // Ten further seconds of looper time let the in-app check finish after the offers have
        // arrived.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        // Neither the coin nor the expired yearly pass grants access or leaves a saved
        // subscription.
        assertFalse(SubscriptionManager.unlimitedAccess);
        assertNull(BillingCache.INSTANCE.getPurchasedSubscription());

        // Only the subscription list changes; the in-app purchases from above stay in place.
        BillingClient.Stub.setPurchases("subs", Collections.singletonList(purchase("zodiac_sub_monthly", "tok-1", now)));
        // A fresh Main runs the restore again and this time finds the active monthly subscription.
        openAs(new Intent(app, MainActivity.class));
        shadowOf(Looper.getMainLooper()).idle();
        // The owned subscription sets the static flag and is saved together with its token.
        assertTrue(SubscriptionManager.unlimitedAccess);
        assertEquals("tok-1", BillingCache.INSTANCE.getPurchasedSubscription().getPurchaseToken());
    }

    // ---- Install referrer --------------------------------------------------------------------

    @Test
    public void withoutThePlayStoreTheReferrerRequestFailsAndMainGoesOn() throws Exception {
        // Logging at VERBOSE lets ShadowLog keep every line that the referrer client writes under
        // its tag.
        ShadowLog.setLoggable("InstallReferrerClient", Log.VERBOSE);
        MainActivity main = this.<MainActivity>openAs(new Intent(app, MainActivity.class)).get();

        // Waits up to 10 s for a line containing "unavailable", the client's failed connection.
        assertTrue(StandIn.waitFor(() -> ShadowLog.getLogsForTag("InstallReferrerClient").stream()
                .anyMatch(l -> l.msg.contains("unavailable")), 10000));
        // No referrer is stored, and Main stays open regardless.
        assertNull(UserProfile.INSTANCE.getInstallReferrer());
        assertFalse(main.isFinishing());
    }

    // ---- Like-store migration ----------------------------------------------------------------

    @Test
    public void likedKeysMoveIntoTheLikeStoreOnAFreshStartAndOnAnUpgrade() throws Exception {
        // The old comma list, with the empty entry it can hold.
        UserPrefs.INSTANCE.setLikedKeys(new LinkedHashSet<>(Arrays.asList("POST_ENTITY_1001", "", "c5002")));
        // A fresh start: every non-empty key is written to the like store.
        openAs(new Intent(app, MainActivity.class));
        assertLikedOnce("POST_ENTITY_1001");
        assertLikedOnce("c5002");
        // The empty entry is never migrated.
        assertNull(LikeCache.INSTANCE.findByKey(""));
        // After the move only the empty entry is left in the old set.
        assertEquals(Collections.singleton(""), UserPrefs.INSTANCE.getLikedKeys());
        // The migration leaves the stored version at 10603.
        assertEquals(10603, AppPrefs.instance.getCurrentVersion());

        // An upgrade from 1.5.0 runs the 10603 step off the main thread.
        AppPrefs.instance.setCurrentVersion(10500);
        // The key the upgrade step must move; because it runs off the main thread, it is awaited
        // below.
        UserPrefs.INSTANCE.setLikedKeys(Collections.singleton("POST_ENTITY_1002"));
        openAs(new Intent(app, MainActivity.class));
        // Both the new like and the version bump are needed before the check passes.
        assertTrue(StandIn.waitFor(() -> LikeCache.INSTANCE.findByKey("POST_ENTITY_1002") != null
                && AppPrefs.instance.getCurrentVersion() == 10603, 10000));
        assertLikedOnce("POST_ENTITY_1002");
    }

    // ---- Idle restart ------------------------------------------------------------------------

    @Test
    public void aScreenInUseForOverAnHourStaysButOneComingBackAfterAnHourAwayRestartsAtTheSplash() throws Exception {
        // Main is open and resumed before the visible time is changed.
        ActivityController<MainActivity> main = openAs(new Intent(app, MainActivity.class));
        // Last resumed two hours ago and in use since; a moment's pause (a dialog, another screen) and back.
        AppPrefs.instance.setLastVisibleTime(System.currentTimeMillis() - 2 * 3600 * 1000L);
        // The stored time was set while the screen was resumed, and this pause and resume must not
        // send it back to the Splash.
        main.pause().resume();
        assertFalse("torn down to the splash while in use", main.get().isFinishing());
        // Nothing was started by that pause and resume.
        assertNull(StandIn.nextStarted());

        // Left two hours ago, then back.
        main.pause();
        // Unlike the first half, the time is set after the pause, which is the only step whose
        // order differs between the two halves.
        AppPrefs.instance.setLastVisibleTime(System.currentTimeMillis() - 2 * 3600 * 1000L);
        main.resume();
        // The resume finishes Main and starts the Splash.
        assertTrue(main.get().isFinishing());
        assertEquals(SplashActivity.class.getName(), StandIn.nextStarted().getComponent().getClassName());
    }

    // ---- steps -------------------------------------------------------------------------------

    private static void assertLikedOnce(String key) {
        // The like must exist, flagged as both client and server, counted once with a non-zero
        // timestamp, so a second run would show up as a count of 2.
        Like like = LikeCache.INSTANCE.findByKey(key);
        assertNotNull(key, like);
        assertTrue(like.getClient() && like.getServer());
        assertEquals(1, like.getCount());
        assertTrue(like.getTimestamp() > 0);
    }

    /** The messaging service as the system starts it, with no screen of the app in front. */
    private static MessagingService service() {
        // Setting ready to false makes the app look as if no screen has started, before the
        // service is built.
        ZodiacApp.Companion.setReady(false);
        return Robolectric.buildService(MessagingService.class).create().get();
    }

    private static RemoteMessage push(String... keysAndValues) {
        // Each message carries the same sender address; only the data map differs between tests.
        RemoteMessage.Builder message = new RemoteMessage.Builder("zodiac@fcm.googleapis.com");
        // Arguments are read as key, value pairs; an odd count throws
        // ArrayIndexOutOfBoundsException at the last key.
        for (int i = 0; i < keysAndValues.length; i += 2) message.addData(keysAndValues[i], keysAndValues[i + 1]);
        return message.build();
    }

    /**
     * A post payload in which the caller picks the target, debug flag, sign, date and hour.
     */
    private static RemoteMessage post(String target, String debug, String zodiac, String date, String hour) {
        return push("debug", debug, "topic", "post", "title", "Today", "content", "Five habits", "zodiac", zodiac,
                "date", date, "hour", hour, "target", target);
    }

    private static RemoteMessage horoscope(String period, String date, String hour) {
        // The payload carries a text per sign, keyed by the sign's name, and puts the period in
        // target.
        return push("debug", "false", "topic", "horoscope", "title", "Week", "leo", "A bold week.", "aries", "A calm week.",
                "date", date, "hour", hour, "target", period);
    }

    /**
     * The shadow gives access to the posted notifications by id and as a list.
     */
    private org.robolectric.shadows.ShadowNotificationManager notifications() {
        return shadowOf(app.getSystemService(NotificationManager.class));
    }

    private Intent tapOf(int id) {
        // The saved intent of the tap on the notification with this id; it throws if nothing was
        // posted under that id.
        return shadowOf(notifications().getNotification(id).contentIntent).getSavedIntent();
    }

    /** Today as the payload carries it; away from the hour's end, so hour and date hold for the test. */
    private static String today() {
        // Read in the current default zone, so that a zone switch in a test takes effect here.
        LocalTime now = LocalTime.now(TimeZone.getDefault().toZoneId());
        // In the last five seconds of an hour, sleeps past the hour's end; at 59:57 it sleeps 3 ×
        // 1000 + 100 = 3100 ms.
        if (now.getMinute() == 59 && now.getSecond() >= 55) {
            try {
                Thread.sleep((60 - now.getSecond()) * 1000L + 100);
            } catch (InterruptedException ignored) {
                // go on
            }
        }
        // The date in the "yyyy/MM/dd" form that the payloads carry.
        return AppHelper.instance.formatCurrentDate("yyyy/MM/dd");
    }

    private static String hour() {
        // The current hour as the app reads it, sent as text.
        return String.valueOf(AppHelper.instance.getCurrentHour());
    }

    private static String yesterday() {
        // Calendar.getInstance uses the default zone, so yesterday is computed in the same zone as
        // today().
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DAY_OF_MONTH, -1);
        return new java.text.SimpleDateFormat("yyyy/MM/dd", java.util.Locale.getDefault()).format(day.getTime());
    }

    /**
     * The Splash's start steps (drop the caches, check the server), then the main screen, which
     * finds the client ready and starts its background tasks.
     */
    private MainActivity openMainWhenReady() throws Exception {
        // The same client that the app holds.
        ApiClient api = ZodiacApp.Companion.getApiClient();
        api.clearCaches();
        // The status callback ignores the result; readiness is checked by polling below.
        api.initialize(status -> kotlin.Unit.INSTANCE);
        // Main is opened only after the client reports ready, so it starts its background tasks.
        assertTrue(StandIn.waitFor(api::getReady, 20000));
        return this.<MainActivity>openAs(new Intent(app, MainActivity.class)).get();
    }

    /** Opens the Splash with the tap's intent, then the main screen it leads to; returns what that opens. */
    private Intent followFromSplash(Intent tap) throws Exception {
        // The app drops a start of the same screen within 500 ms of the last one (its double-tap
        // guard), and here the Splash's animation can end at once: the user's next tap comes later.
        StandIn.waitFor(() -> System.currentTimeMillis() - lastFollow >= 600, 1000);
        // The Splash is opened with the tap's own extras.
        openAs(tap);
        Intent main = nextStarted();
        // Recorded after the start, so that the next follow is spaced from this moment.
        lastFollow = System.currentTimeMillis();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        // The push origin is carried from the Splash on to Main.
        assertEquals("PUSH", main.getStringExtra("enter_from"));
        openAs(main);
        // What Main starts next, or null if it started nothing.
        return StandIn.nextStarted();
    }

    private static Intent nextStarted() {
        // A one-slot array lets the lambda hand out the intent it took from nextStarted.
        Intent[] next = new Intent[1];
        // Polls for up to 30 s and fails the test if no screen was started.
        assertTrue(StandIn.waitFor(() -> (next[0] = StandIn.nextStarted()) != null, 30000));
        return next[0];
    }

    private static Purchase purchase(String sku, String token, long time) throws Exception {
        // Builds the purchase JSON by hand: product id, an order id derived from the token, the
        // token, the time and acknowledged set to true.
        return new Purchase("{\"productId\":\"" + sku + "\",\"orderId\":\"GPA." + token + "\",\"purchaseToken\":\""
                + token + "\",\"purchaseTime\":" + time + ",\"acknowledged\":true}", "sig");
    }

    private <T extends Activity> ActivityController<T> openAs(Intent intent) throws Exception {
        // Records the controller so that closeScreens tears it down after the test.
        ActivityController<T> screen = StandIn.open(intent);
        opened.add(screen);
        return screen;
    }
}
