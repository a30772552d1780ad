/*
 * Robolectric tests of the purchase screen and the paid fortune modules (tarot, fortune cookie,
 * magic ball, compatibility, palm reading, the wishing fountain and its lists) and of the survey
 * screens, run against the StandIn server. startLikeTheSplash repeats the splash's start steps and
 * also waits for a device id; open and created record every ActivityController in opened, and
 * closeScreens pauses, stops and destroys them newest first and resets the billing, access and
 * module registry state the tests change. Most module tests first call unlockWithImages to set the
 * flags a verified purchase and download leave. idle and idleUntil advance the main looper's own
 * clock, while StandIn.waitFor polls against a time limit.
 */
package com.mivelor.zodiac;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.navigation.Navigation;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.mivelor.zodiac.model.billing.Wish;
import com.mivelor.zodiac.view.activity.FullscreenAdActivity;
import com.mivelor.zodiac.view.activity.MainActivity;
import com.mivelor.zodiac.view.activity.PurchaseActivity;
import com.mivelor.zodiac.view.activity.module.CompatibleActivity;
import com.mivelor.zodiac.view.activity.module.DownloadActivity;
import com.mivelor.zodiac.view.activity.module.FeatureListActivity;
import com.mivelor.zodiac.view.activity.module.FortuneCookieActivity;
import com.mivelor.zodiac.view.activity.module.MagicBallActivity;
import com.mivelor.zodiac.view.activity.module.TarotActivity;
import com.mivelor.zodiac.view.activity.palm.PalmV2Activity;
import com.mivelor.zodiac.view.activity.palm.canvas.DiyCanvas;
import com.mivelor.zodiac.view.activity.palm.fragment.ScanFragment;
import com.mivelor.zodiac.view.activity.survey.s10607.ChoiceViewActivity;
import com.mivelor.zodiac.view.activity.survey.s10607.WebFormActivity;
import com.mivelor.zodiac.view.activity.wish.WishFountainActivity;
import com.mivelor.zodiac.view.activity.wish.WishListActivity;
import com.mivelor.zodiac.view.fragment.HoroscopeFragment;
import com.mivelor.zodiac.view.fragment.horoscope.TodayFragment;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONException;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import app.analytics.ApiClient;
import app.analytics.ModuleImages;
import app.analytics.RestrictionManager;
import app.billing.PurchaseState;
import app.billing.SubscriptionManager;
import app.billing.UnlockSource;
import app.comment.cache.WishRepository;
import app.config.ViewIds;
import app.event.ModuleImagesReadyEvent;
import app.model.FortuneType;
import app.model.MembershipTier;
import app.model.ZodiacSign;
import app.modules.ModuleRegistry;
import app.palm.Hand;
import app.palm.LineType;
import app.palm.PalmPrefs;
import app.palm.PalmType;
import app.palm.PalmUtilsKt;
import app.prefs.AppPrefs;
import app.prefs.ModulePrefs;
import app.prefs.UserPrefs;
import app.profile.UserProfile;
import survey.popup.SurveyChoice;
import survey.popup.SurveyPopup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The purchase screen and the fortune modules. */
@RunWith(RobolectricTestRunner.class)
public class ModuleTest {
    /**
     * Every controller built through open or created, in creation order, so closeScreens can take
     * them down newest first.
     */
    private final List<ActivityController<?>> opened = new ArrayList<>();
    /**
     * ZodiacApp.instance serves as the Context for intents, resources, preferences and system
     * services.
     */
    private final ZodiacApp app = ZodiacApp.instance;
    private ApiClient api;

    @Before
    public void startLikeTheSplash() {
        // The device's clock shows today, as the app's own clock does (the daily module states
        // are checked against it).
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
        StandIn.server();
        api = ZodiacApp.Companion.getApiClient();
        // The Splash's start steps: drop the caches, then check the server.
        api.clearCaches();
        api.initialize(status -> kotlin.Unit.INSTANCE);
        UserProfile.INSTANCE.fetchAdvertisingId(); // the device id the wishes are sent with
        // Both must hold within 20 s; a null device id alone fails the setup of every test.
        assertTrue(StandIn.waitFor(() -> api.getReady() && UserProfile.INSTANCE.getDeviceId() != null, 20000));
        AppPrefs.instance.setZodiacChosen(true);
        // Every test runs as Leo unless it sets another sign.
        UserPrefs.INSTANCE.setZodiac(ZodiacSign.LEO);
    }

    @After
    public void closeScreens() {
        // Static and Stub state outlives a test, so it is cleared here: unlimited access, the
        // Stub's inapp and subs purchases and inapp SKU details, and the module registry.
        SubscriptionManager.unlimitedAccess = false;
        BillingClient.Stub.setPurchases("inapp", null);
        BillingClient.Stub.setPurchases("subs", null);
        BillingClient.Stub.setSkuDetails("inapp", null);
        ModuleRegistry.INSTANCE.reset();
        // Reverse order closes the newest screen first; each step has its own try, so a controller
        // the app already finished or destroyed does not keep the rest from closing.
        for (int i = opened.size() - 1; i >= 0; i--) {
            try {
                opened.get(i).pause().stop();
            } catch (RuntimeException ignored) {
                // never resumed, or already finished by the app
            }
            try {
                opened.get(i).destroy();
            } catch (RuntimeException ignored) {
                // already destroyed by the app
            }
        }
    }

    // ---- Unlock / purchase screen ------------------------------------------------------------

    @Test
    public void thePurchaseScreenOffersTheActivatedProductsAndUnpaidBuyingOrTheAdLeavesItLocked() {
        // UnlockSource.FEATURE goes in as a serializable extra, the same source the gated modules
        // send.
        PurchaseActivity purchase = open(new Intent(app, PurchaseActivity.class).putExtra("enter_from", UnlockSource.FEATURE));

        // Yearly and weekly are on offer (monthly and quarterly are not), yearly first.
        assertTrue(StandIn.waitFor(() -> purchase.findViewById(R.id.purchase_button_right).isShown(), 20000));
        assertEquals("$29.99", text(purchase, R.id.purchase_button_left_real_price));
        assertEquals("$59.99", text(purchase, R.id.purchase_button_left_full_price));
        assertEquals("Year", text(purchase, R.id.purchase_button_left_period));
        assertEquals("$1.99", text(purchase, R.id.purchase_button_right_real_price));
        assertEquals("Week", text(purchase, R.id.purchase_button_right_period));

        // A buy goes to Play Billing, which has nothing on sale here: the failure shows, still locked.
        purchase.findViewById(R.id.purchase_button_left).performClick();
        // The left button is the yearly offer; FAILED must come within 10 s and leave
        // unlimitedAccess false and RestrictionManager still allowing.
        assertTrue(StandIn.waitFor(() -> purchase.getStatusManager().getStatus() == PurchaseState.FAILED, 10000));
        assertTrue(purchase.findViewById(R.id.purchase_status_layout).isShown());
        assertEquals(app.getString(R.string.status_network_failure), text(purchase, R.id.purchase_status_message));
        assertFalse(SubscriptionManager.unlimitedAccess);
        assertTrue(RestrictionManager.instance.isAllowed());
        // Back from a failure only clears it.
        purchase.onBackPressed();
        assertFalse(purchase.isFinishing());
        assertFalse(purchase.findViewById(R.id.purchase_status_layout).isShown());

        // The rewarded ad never loads: a toast says so and no day pass is given.
        purchase.findViewById(R.id.purchase_button_reward).performClick();
        assertTrue(StandIn.waitFor(() -> app.getString(R.string.toast_reward_ad_failure).equals(ShadowToast.getTextOfLatestToast()), 10000));
        assertFalse(RestrictionManager.instance.isRewardClaimedToday());
        assertTrue(RestrictionManager.instance.isAllowed());

        // The close button finishes the activity outright, unlike back while a failure is shown.
        purchase.findViewById(R.id.purchase_close).performClick();
        assertTrue(purchase.isFinishing());
    }

    @Test
    public void aFlowTheBuyerPaysForReachesTheVerifyCallWhoseRefusalLeavesItLocked() throws Exception {
        // The test's own calls, as the store's console and the buyer: the yearly pass is on sale,
        // and the next purchase flow ends paid.
        BillingClient.Stub.setSkuDetails("inapp", Collections.singletonList(new SkuDetails("{\"productId\":\"zodiac.unlimited.yearly\"}")));
        // The next purchase flow returns OK with a yearly purchase whose token is year-1, built by
        // the purchase helper.
        BillingClient.Stub.setNextFlow(BillingClient.BillingResponseCode.OK, purchase("zodiac.unlimited.yearly", "year-1"));
        PurchaseActivity purchase = open(new Intent(app, PurchaseActivity.class).putExtra("enter_from", UnlockSource.FEATURE));
        assertTrue(StandIn.waitFor(() -> purchase.findViewById(R.id.purchase_button_left).isShown(), 20000));
        purchase.findViewById(R.id.purchase_button_left).performClick();

        // Paid: the app asks its server to verify, which refuses (no store can confirm it here).
        assertTrue(StandIn.waitFor(() -> purchase.getStatusManager().getStatus() == PurchaseState.PAID, 10000));
        assertEquals(app.getString(R.string.status_payment_verify), text(purchase, R.id.purchase_status_message));
        // The verify message shows between PAID and FAILED; the refusal ends on the
        // payment-failure message with access still locked.
        assertTrue(StandIn.waitFor(() -> purchase.getStatusManager().getStatus() == PurchaseState.FAILED, 10000));
        assertTrue(purchase.findViewById(R.id.purchase_status_layout).isShown());
        assertEquals(app.getString(R.string.status_payment_failure), text(purchase, R.id.purchase_status_message));
        assertFalse(SubscriptionManager.unlimitedAccess);
        assertTrue(RestrictionManager.instance.isAllowed());
    }

    // ---- the gate of the paid fortune modules (tarot to palm reading) ------------------------

    @Test
    public void unpaidEachGatedModuleOpensThePurchaseScreenInsteadAndPaidItOpens() {
        // Each module is only created: its gate must finish it and start PurchaseActivity with
        // UnlockSource.FEATURE, read back as a serializable extra.
        for (Class<? extends Activity> module : Arrays.asList(TarotActivity.class, FortuneCookieActivity.class,
                MagicBallActivity.class, CompatibleActivity.class, PalmV2Activity.class)) {
            // create() only: the gate finishes the screen in onCreate.
            Activity screen = created(module);
            assertTrue(module.getSimpleName(), screen.isFinishing());
            Intent next = StandIn.nextStarted();
            assertEquals(PurchaseActivity.class.getName(), next.getComponent().getClassName());
            assertEquals(UnlockSource.FEATURE, next.getSerializableExtra("enter_from"));
            // The app starts a screen of one kind at most once in 500 ms (by the real clock).
            long started = System.currentTimeMillis();
            // Letting more than 500 ms of real time pass between modules keeps the next
            // PurchaseActivity start clear of that limit.
            StandIn.waitFor(() -> System.currentTimeMillis() - started > 500, 1000);
        }

        // The state the app sets after a verified purchase; the images as a verified download leaves them.
        SubscriptionManager.unlimitedAccess = true;
        ModuleImages.ImageStatus.INSTANCE.setTarotDownloaded(true);
        TarotActivity tarot = open(new Intent(app, TarotActivity.class));
        assertFalse(tarot.isFinishing());
        // With access set and the tarot images marked downloaded, the gate lets Tarot run and
        // starts nothing else, so nextStarted returns null.
        assertNull(StandIn.nextStarted());
        assertEquals(app.getString(R.string.title_tarot), text(tarot, ViewIds.header_title));
    }

    // ---- Features list (fortune modules) -----------------------------------------------------

    @Test
    public void theFeatureListShowsSixCardsMaskedUntilDownloadedWithVipBadgesAndOpensThem() {
        // The feature list is reached through the Today page's entrance card, so the horoscope
        // content must load first.
        MainActivity main = open(new Intent(app, MainActivity.class));
        assertTrue(StandIn.waitFor(() -> today(main).findViewById(R.id.period_fragment_content_layout).isShown(), 20000));
        today(main).findViewById(R.id.feature_entrance_card).performClick();
        FeatureListActivity list = open(StandIn.nextStarted());
        RecyclerView grid = list.findViewById(ViewIds.feature_list_recycler);
        assertEquals(6, grid.getAdapter().getItemCount());
        // Order: palm, wishing, tarot, compatible, cookie, magic 8. Palm needs no download.
        boolean[] masked = {false, true, true, true, true, true};
        // masked and badged follow the order above: palm is the only card with no mask, and
        // wishing the only one with no VIP badge.
        boolean[] badged = {true, false, true, true, true, true};
        for (int i = 0; i < 6; i++) {
            assertEquals("mask " + i, masked[i], card(grid, i, R.id.module_card_mask).getVisibility() == View.VISIBLE);
            assertEquals("badge " + i, badged[i], card(grid, i, R.id.module_card_vip_badge).getVisibility() == View.VISIBLE);
        }

        // What the download step stores and posts once the tarot images are verified.
        ModuleImages.ImageStatus.INSTANCE.setTarotDownloaded(true);
        // Posting the event makes the list rebind; after 100 ms of looper time the tarot card
        // (index 2) has lost its mask while compatibility (index 3) keeps it.
        EventBus.getDefault().post(new ModuleImagesReadyEvent());
        idle(100);
        assertEquals(View.GONE, card(grid, 2, R.id.module_card_mask).getVisibility());
        assertEquals(View.VISIBLE, card(grid, 3, R.id.module_card_mask).getVisibility());

        // A downloaded card opens its module, and the wishing card opens the fountain even though
        // it is still masked.
        card(grid, 2, R.id.module_card_container).performClick();
        assertEquals(TarotActivity.class.getName(), StandIn.nextStarted().getComponent().getClassName());
        card(grid, 1, R.id.module_card_container).performClick();
        assertEquals(WishFountainActivity.class.getName(), StandIn.nextStarted().getComponent().getClassName());
    }

    // ---- Module image download ---------------------------------------------------------------

    @Test
    public void aModuleWithoutItsImagesGoesToTheDownloadWhichTheServerCannotSatisfy() throws Exception {
        SubscriptionManager.unlimitedAccess = true; // the state the app sets after a verified purchase
        // Access is granted but no tarot images are marked downloaded, so onCreate finishes Tarot,
        // starts DownloadActivity and records TAROT as the preloader's current module.
        TarotActivity tarot = created(TarotActivity.class);
        assertTrue(tarot.isFinishing());
        Intent next = StandIn.nextStarted();
        assertEquals(DownloadActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(FortuneType.TAROT, ModuleImages.ModulePreloader.INSTANCE.getCurrentModule());

        // A file already in the module folder counts only if its SHA-1 matches.
        File stale = ModuleImages.INSTANCE.getCacheFile("tarot_bg.png");
        // Three bytes that cannot match the expected hash, so isCachedValid must return false
        // although the file exists.
        try (FileOutputStream out = new FileOutputStream(stale)) {
            out.write(new byte[]{1, 2, 3});
        }
        assertFalse(ModuleImages.INSTANCE.isCachedValid("tarot_bg.png"));

        DownloadActivity download = open(next);
        assertEquals(app.getString(R.string.title_tarot), text(download, ViewIds.header_title));
        // The button shows the download size, such as "Download (1.5 MB)" or "Download (300 KB)";
        // the regex accepts digits and dots before KB or MB.
        assertTrue(text(download, ViewIds.download_button).matches("Download \\([0-9.]+ [KM]B\\)"));
        download.findViewById(ViewIds.download_button).performClick();
        // The button hides as soon as the download starts.
        assertFalse(download.findViewById(ViewIds.download_button).isShown());

        // The stand-in has no module images (404): the download fails and nothing is marked ready.
        assertTrue(StandIn.waitFor(() -> download.findViewById(ViewIds.download_retry).isShown(), 20000));
        assertEquals(app.getString(R.string.module_download_error), text(download, ViewIds.download_status));
        assertFalse(ModuleImages.ImageStatus.INSTANCE.isTarotDownloaded());
        assertFalse(ModuleImages.INSTANCE.isModuleReady(FortuneType.TAROT));
        // The failure leaves the written file still invalid and starts no module screen.
        assertFalse(ModuleImages.INSTANCE.isCachedValid("tarot_bg.png"));
        assertNull(StandIn.nextStarted());
        // After a failure, back closes at once.
        download.onBackPressed();
        assertTrue(download.isFinishing());
    }

    // ---- Tarot reading -----------------------------------------------------------------------

    @Test
    public void tarotDrawsACardPerDimensionShowsItsReadingAndKeepsTheDrawForTheDay() {
        unlockWithImages();
        TarotActivity tarot = open(new Intent(app, TarotActivity.class));
        ViewGroup stack = tarot.findViewById(ViewIds.tarot_animation_layout);

        // Three draws, each after the previous animation ends; fanCard picks a visible fan card
        // whose tag is not stored yet, so every click draws a new card.
        for (int drawn = 0; drawn < 3; drawn++) {
            assertTrue(StandIn.waitFor(() -> !tarot.isAnimating(), 10000));
            fanCard(stack).performClick();
        }
        assertTrue(StandIn.waitFor(() -> tarot.findViewById(ViewIds.tarot_result_layout).isShown() && !tarot.isAnimating(), 10000));
        // The stored state must hold three cards and three tags, and the shown title must be one
        // of the three drawn cards' titles.
        ModulePrefs.TarotState state = ModulePrefs.instance.getTarot();
        assertEquals(3, state.getCards().size());
        assertEquals(3, state.getTags().size());
        String title = text(tarot, ViewIds.tarot_title);
        assertTrue(title, titles(state).contains(title));
        assertFalse(text(tarot, ViewIds.tarot_content).isEmpty());

        // The same day, the reading comes back as drawn.
        TarotActivity again = open(new Intent(app, TarotActivity.class));
        // Reopened the same day, the fan stays hidden and the title again comes from the stored
        // draw, whose cards are unchanged.
        assertFalse(again.findViewById(ViewIds.tarot_animation_layout).isShown());
        assertTrue(titles(state).contains(text(again, ViewIds.tarot_title)));
        assertEquals(state.getCards(), ModulePrefs.instance.getTarot().getCards());
    }

    // ---- Fortune cookie ----------------------------------------------------------------------

    @Test
    public void aBrokenCookieShowsItsFortuneAndTheNextCookieAnotherOneBothKeptForTheDay() {
        unlockWithImages();
        FortuneCookieActivity cookies = open(new Intent(app, FortuneCookieActivity.class));
        // Fortunes are stored as indexes into fortune_cookie_words in breaking order, so
        // getWords().get(0) is the first broken cookie's fortune.
        String[] words = app.getResources().getStringArray(R.array.fortune_cookie_words);
        TextView paper = cookies.findViewById(ViewIds.fortune_cookie_activity_text);

        breakCookie(cookies, 1);
        ModulePrefs.FortuneCookie state = ModulePrefs.instance.getFortuneCookie();
        String first = words[state.getWords().get(0)];
        // The paper shows the text only after the break animation, hence the poll on both
        // visibility and text.
        assertTrue(StandIn.waitFor(() -> paper.isShown() && paper.getText().toString().equals(first), 10000));

        // "Pick another" brings back the four cookies left.
        View pick = cookies.findViewById(ViewIds.fortune_cookie_activity_button);
        assertTrue(StandIn.waitFor(() -> pick.hasOnClickListeners() && pick.isShown(), 10000));
        pick.performClick();
        // Breaking cookie 3 after cookie 1 marks both in getStatus and adds a second word index,
        // whose fortune must differ from the first.
        breakCookie(cookies, 3);
        state = ModulePrefs.instance.getFortuneCookie();
        assertEquals(Boolean.TRUE, state.getStatus().get(1));
        assertEquals(Boolean.TRUE, state.getStatus().get(3));
        String second = words[state.getWords().get(1)];
        assertFalse(first.equals(second));
        assertTrue(StandIn.waitFor(() -> paper.isShown() && paper.getText().toString().equals(second), 10000));
    }

    @Test
    public void aShownFortuneStaysWhenTheUserLeavesBrieflyAndComesBack() {
        unlockWithImages();
        FortuneCookieActivity cookies = open(new Intent(app, FortuneCookieActivity.class));
        TextView paper = cookies.findViewById(ViewIds.fortune_cookie_activity_text);
        breakCookie(cookies, 2);
        String fortune = app.getResources().getStringArray(R.array.fortune_cookie_words)[ModulePrefs.instance.getFortuneCookie().getWords().get(0)];
        assertTrue(StandIn.waitFor(() -> paper.isShown() && paper.getText().toString().equals(fortune), 10000));

        // The user leaves the screen briefly and comes back to it.
        opened.get(opened.size() - 1).pause().resume();
        idle(1000);
        assertEquals(fortune, paper.getText().toString());
        assertTrue(paper.isShown());
    }

    // ---- Magic 8-ball ------------------------------------------------------------------------

    @Test
    public void aShakeOrATapOnTheMagicBallBringsAnAnswer() {
        unlockWithImages();
        SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        // Registering the created accelerometer with the shadow SensorManager gives the activity a
        // sensor to listen to.
        shadowOf(sensors).addSensor(accelerometer); // the device's sensor
        // Once shown, the answer pulses for good: frames come with the clock (as on a device), not
        // back to back at once, so the main thread can still be run.
        ShadowChoreographer.setPaused(true);
        MagicBallActivity ball = open(new Intent(app, MagicBallActivity.class));
        View answer = ball.findViewById(ViewIds.magic_ball_activity_answer_icon);
        idle(600); // the ball takes no shake in its first 500 ms

        // A shake of 4 g from the accelerometer.
        SensorEvent shake = SensorEventBuilder.newBuilder(accelerometer,
                new float[]{4 * SensorManager.GRAVITY_EARTH, 0, 0}).setTimestamp(1).build();
        // The event's x is 4 × GRAVITY_EARTH, about 39.2 m/s², with y and z at 0, sent to every
        // registered listener; the shake must start the animation at once.
        shadowOf(sensors).sendSensorEventToListeners(shake);
        assertTrue(ball.isAnimating());
        // The answer counts as shown once the icon is visible and the animation has stopped;
        // getAnswerShowing confirms the activity's own flag.
        assertTrue(StandIn.waitFor(() -> answer.getVisibility() == View.VISIBLE && !ball.isAnimating(), 10000));
        assertTrue(ball.getAnswerShowing());

        // A tap asks again: the answer goes, and a new one comes.
        ball.findViewById(ViewIds.magic_ball_activity_button).performClick();
        // The tap hides the answer and restarts the animation before any looper time passes.
        assertEquals(View.GONE, answer.getVisibility());
        assertTrue(ball.isAnimating());
        assertTrue(StandIn.waitFor(() -> answer.getVisibility() == View.VISIBLE && !ball.isAnimating(), 10000));
    }

    // ---- Love compatibility ------------------------------------------------------------------

    @Test
    public void compatibilityNeedsTwoSignsThenShowsTheServersReadingForThePair() {
        unlockWithImages();
        CompatibleActivity compatible = open(new Intent(app, CompatibleActivity.class));
        idle(100);

        // Submitting with no sign and then with one sign shows the choose-both toast each time;
        // the 500 ms idles let each pick settle.
        compatible.findViewById(R.id.compatible_submit).performClick();
        assertEquals(app.getString(R.string.toast_compatible_choose_both), ShadowToast.getTextOfLatestToast());
        compatible.findViewById(R.id.compatible_aries_holder).performClick();
        idle(500);
        compatible.findViewById(R.id.compatible_submit).performClick();
        assertEquals(app.getString(R.string.toast_compatible_choose_both), ShadowToast.getTextOfLatestToast());
        compatible.findViewById(R.id.compatible_leo_holder).performClick();
        idle(500);
        // The first pick fills the first label and the second pick the second, and the submit text
        // switches to button_submit.
        assertEquals("Aries", text(compatible, R.id.compatible_1st_label));
        assertEquals("Leo", text(compatible, R.id.compatible_2nd_label));
        assertEquals(app.getString(R.string.button_submit), text(compatible, R.id.compatible_submit_text));

        compatible.findViewById(R.id.compatible_submit).performClick();
        // The reading comes from the server, so the result layout is awaited for up to 20 s; once
        // it shows, the sign list is hidden.
        assertTrue(StandIn.waitFor(() -> compatible.findViewById(R.id.compatible_result_layout).isShown(), 20000));
        // Two fire signs: the stand-in rates the pair high.
        assertEquals("Aries and Leo understand each other almost without words. A bright, easy match.",
                text(compatible, R.id.compatible_summary));
        assertEquals("Feelings flow freely between Aries and Leo.", text(compatible, R.id.compatible_emotions));
        assertFalse(text(compatible, R.id.compatible_trust).isEmpty());
        assertFalse(compatible.findViewById(R.id.compatible_zodiac_list).isShown());
    }

    // ---- Palm reading (camera scan → lines → result) -----------------------------------------

    @Test
    public void palmReadingAsksForTheCameraTakesThePhotoAndWithNoLinesFoundLeadsToTheDiyDrawing() {
        SubscriptionManager.unlimitedAccess = true; // the state the app sets after a verified purchase
        PalmV2Activity palm = open(new Intent(app, PalmV2Activity.class));
        idle(100);
        // The flow's current destination label names the screen; before any permission answer it
        // is PermissionFragment.
        assertEquals("PermissionFragment", screen(palm));

        // Refused: the screen explains and offers to ask again; granted: the camera.
        answerPermission(palm, PackageManager.PERMISSION_DENIED);
        // A denial shows the permission dialog, whose retry button asks again.
        idle(1000);
        assertTrue(palm.findViewById(R.id.palm_permission_dialog).isShown());
        palm.findViewById(R.id.palm_permission_retry).performClick();
        idle(100);
        // Granting in the shadow application before the second answer means a later permission
        // check finds the camera granted too.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        answerPermission(palm, PackageManager.PERMISSION_GRANTED);
        idle(500);
        assertEquals("CameraFragment", screen(palm));

        palm.findViewById(R.id.palm_camera_shutter).performClick();
        assertTrue(StandIn.waitFor(() -> "ConfirmFragment".equals(screen(palm)), 10000));
        // The shutter must write a non-empty temp_photo.jpg before ConfirmFragment shows.
        assertTrue(PalmUtilsKt.getPalmFile("temp_photo.jpg").length() > 0);
        // The scan's laser and halo move for good: from here frames come with the clock.
        ShadowChoreographer.setPaused(true);
        palm.findViewById(R.id.palm_confirm_ok).performClick();
        // shownFragment yields a fragment only when the nav host holds exactly one with a view, so
        // this waits until ScanFragment is displayed.
        assertTrue(StandIn.waitFor(() -> shownFragment(palm) instanceof ScanFragment, 10000));

        // Line detection needs OpenGL (GPUImage), absent here: the scan ends at its 12 s limit
        // with no line, and there is nothing to save.
        View confirm = palm.findViewById(R.id.palm_scan_confirm);
        // The confirm button at alpha 0.5 marks a scan that ended without lines; clicking it then
        // stays on ScanFragment and saves no pattern.
        assertTrue(idleUntil(() -> confirm.getAlpha() == 0.5f, 15_000));
        confirm.performClick();
        idle(300);
        assertEquals("ScanFragment", screen(palm));
        assertTrue(PalmPrefs.INSTANCE.getSavedPatterns().isEmpty());

        // The DIY drawing: its description first, then the canvas.
        palm.findViewById(R.id.palm_scan_diy).performClick();
        View dialog = palm.findViewById(R.id.palm_dialog_layout);
        assertTrue(idleUntil(dialog::hasOnClickListeners, 3000)); // a tap closes it once it is up
        assertTrue(dialog.isShown());
        dialog.performClick();
        // Closing the description turns on isDiyMode, and the canvas shows after that.
        assertTrue(idleUntil(() -> palm.isDiyMode, 3000));
        DiyCanvas canvas = palm.findViewById(R.id.palm_scan_diy_canvas);
        assertTrue(idleUntil(canvas::isShown, 3000));
        assertTrue(canvas.bottomRight.getHeight() > canvas.topLeft.getHeight()); // the palm area takes strokes
        // x lies halfway between the corner markers' widths and y runs from 10 px below the top
        // marker to 10 px above the bottom one: widths 100 and 500 with heights 200 and 900 give x
        // 300 and y from 210 to 890.
        int x = (canvas.topLeft.getWidth() + canvas.bottomRight.getWidth()) / 2;
        int y0 = canvas.topLeft.getHeight() + 10, y1 = canvas.bottomRight.getHeight() - 10;
        stroke(canvas, x, y0, x, y1);
        // Confirming the drawing writes a non-empty save_diy.png and leaves DIY mode.
        palm.findViewById(R.id.palm_scan_diy_confirm).performClick();
        assertTrue(PalmUtilsKt.getPalmFile("save_diy.png").length() > 0);
        assertFalse(palm.isDiyMode);
        // The drawing is scanned the same way, and finds no line either.
        View confirmBar = palm.findViewById(R.id.palm_scan_actionbar_confirm);
        // The confirm bar is hidden while the drawing is rescanned and shows again when that scan
        // ends, with the confirm button back at alpha 0.5.
        assertFalse(confirmBar.isShown());
        assertTrue(idleUntil(confirmBar::isShown, 15_000));
        assertEquals(0.5f, confirm.getAlpha(), 0.01f);
        assertEquals("ScanFragment", screen(palm));
    }

    @Test
    public void aSavedPalmReadingOpensFromTheCameraWithTheTextsForItsLinesAndHand() {
        SubscriptionManager.unlimitedAccess = true; // the state the app sets after a verified purchase
                // The camera permission is granted up front, so the flow opens on CameraFragment
                // without asking.
                shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        // What a scan that found lines saves (ScanFragment.saveScan): detection itself needs OpenGL.
        Map<PalmType, LineType> lines = new LinkedHashMap<>();
        lines.put(PalmType.HEART, LineType.HEART_BEGIN_IN_MIDDLE);
        lines.put(PalmType.LIFE, LineType.LIFE_LONG_DEEP);
        // Heart and life patterns are stored for the passive hand and no head line, so the result
        // hides the head card.
        PalmPrefs.INSTANCE.setSavedPatterns(lines);
        PalmPrefs.INSTANCE.setSavedType(Hand.PASSIVE);

        PalmV2Activity palm = open(new Intent(app, PalmV2Activity.class));
        idle(500);
        assertEquals("CameraFragment", screen(palm));
        assertTrue(palm.findViewById(R.id.palm_camera_saved).isShown());
        // The saved button shows because patterns are stored, and opens ResultFragment with each
        // stored line's text and the passive hand label.
        palm.findViewById(R.id.palm_camera_saved).performClick();
        idle(500);
        assertEquals("ResultFragment", screen(palm));
        assertEquals(app.getString(R.string.label_passive), text(palm, R.id.palm_result_type_text));
        assertEquals(app.getString(R.string.heart_begin_in_middle), text(palm, R.id.palm_result_heart_text));
        assertEquals(app.getString(R.string.life_long_deep), text(palm, R.id.palm_result_life_text));
        assertFalse(palm.findViewById(R.id.palm_result_head_card).isShown());

        // Again: the other hand, from the camera.
        palm.findViewById(R.id.palm_result_retry).performClick();
        idle(500);
        assertEquals("CameraFragment", screen(palm));
        // Retrying from a passive result opens the camera labelled for the dominant hand.
        assertEquals(app.getString(R.string.label_dominant), text(palm, R.id.palm_camera_type_label));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // the canvas bitmap gets real pixels
    public void aDiyStrokeWhoseFingerLiftsJustBelowThePalmAreaIsDrawnIntoTheCanvasBitmap() {
        SubscriptionManager.unlimitedAccess = true; // the state the app sets after a verified purchase
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        PalmPrefs.INSTANCE.setDiyDialogShown(true); // the DIY description was read on an earlier visit
        PalmV2Activity palm = open(new Intent(app, PalmV2Activity.class));
        idle(500);
        palm.findViewById(R.id.palm_camera_shutter).performClick();
        assertTrue(StandIn.waitFor(() -> "ConfirmFragment".equals(screen(palm)), 10000));
        ShadowChoreographer.setPaused(true);
        palm.findViewById(R.id.palm_confirm_ok).performClick();
        assertTrue(StandIn.waitFor(() -> shownFragment(palm) instanceof ScanFragment, 10000));
        View diy = palm.findViewById(R.id.palm_scan_diy);
        // The DIY button is the way on once the scan ends without lines, so it is awaited on the
        // looper's clock for up to 15 s.
        assertTrue(idleUntil(diy::isShown, 15_000)); // the scan finds no line (no OpenGL here)
        diy.performClick();
        DiyCanvas canvas = palm.findViewById(R.id.palm_scan_diy_canvas);
        assertTrue(idleUntil(canvas::isShown, 3000));

        // The last move is inside the palm area; the finger lifts 5 px below it.
        int x = (canvas.topLeft.getWidth() + canvas.bottomRight.getWidth()) / 2;
        // y1 lies 5 px past the bottom marker, so the UP event falls outside the palm area while
        // both MOVEs stay inside it.
        int y0 = canvas.topLeft.getHeight() + 10, y1 = canvas.bottomRight.getHeight() + 5;
        stroke(canvas, x, y0, x, y1);
        // The pixel a third of the way down, at the first MOVE's y, must have non-zero alpha; with
        // y0 210 and y1 905 that is y 441 (210 + 695 / 3).
        assertTrue("the stroke is in the canvas bitmap", Color.alpha(canvas.getBitmap().getPixel(x, y0 + (y1 - y0) / 3)) > 0);
    }

    // ---- Full-screen exit ad -----------------------------------------------------------------

    @Test
    public void leavingAModuleGoesThroughTheExitAdScreenWhichShowsNoAdAndCloses() {
        unlockWithImages();
        TarotActivity tarot = open(new Intent(app, TarotActivity.class));
        // The header's left button finishes Tarot and starts FullscreenAdActivity, recording TAROT
        // as the registry's current module.
        tarot.findViewById(ViewIds.header_left_button).performClick();
        assertTrue(tarot.isFinishing());
        Intent exit = StandIn.nextStarted();
        assertEquals(FullscreenAdActivity.class.getName(), exit.getComponent().getClassName());
        assertEquals(FortuneType.TAROT, ModuleRegistry.INSTANCE.getCurrentModule());

        // Module exit ads are off by default: the screen closes at once.
        assertTrue(open(exit).isFinishing());
        // With exit ads off, the closed ad screen leaves TAROT not enabled in the registry.
        assertFalse(ModuleRegistry.INSTANCE.isModuleEnabled(FortuneType.TAROT));

        // Switched on (the value RemoteConfig keeps after a fetch), no ad is ready either: it
        // closes too, and the module counts as served, so the next exit goes straight back.
        app.getSharedPreferences("remote_config_prefs", Context.MODE_PRIVATE).edit()
                .putBoolean("remote_config_ad_module_exit_enable", true).commit();
        // commit() writes at once, so the flag is in place before the ad screen opens again; with
        // no ad ready it still closes, and TAROT is now enabled.
        assertTrue(open(exit).isFinishing());
        assertTrue(ModuleRegistry.INSTANCE.isModuleEnabled(FortuneType.TAROT));
        TarotActivity again = open(new Intent(app, TarotActivity.class));
        // The reopened Tarot's back press finishes it without starting the ad screen again.
        again.onBackPressed();
        assertTrue(again.isFinishing());
        assertNull(StandIn.nextStarted());
    }

    // ---- Wishing fountain (send a paid wish) -------------------------------------------------

    @Test
    public void theFountainFloatsEachTiersWishesSellsNoCoinAndSendsAWishWithAnOwnedCoin() {
        ShadowChoreographer.setPaused(true); // the fountain animates for good: frames come with the clock
        WishFountainActivity fountain = open(new Intent(app, WishFountainActivity.class));
        // First visit: enterFountain taps the root until the bottom card shows, then each tier's
        // queue must carry its wishes from the server.
        enterFountain(fountain, false);
        assertTrue(StandIn.waitFor(() -> shown(fountain, R.id.wish_queue_gold).contains("A healthy year for my whole family.")
                && shown(fountain, R.id.wish_queue_silver).contains("Pass my exams in June.")
                && !shown(fountain, R.id.wish_queue_copper).isEmpty(), 20000));
        // With the coin count at 0, the card opens the purchase view with the three coin prices.
        assertEquals("0", text(fountain, R.id.wish_coin_count));

        // No coin held: the card offers the three coins, and buying one ends unpaid.
        View card = fountain.findViewById(R.id.wish_card_button);
        assertTrue(StandIn.waitFor(card::hasOnClickListeners, 5000));
        card.performClick();
        assertTrue(fountain.findViewById(R.id.wish_purchase_view).isShown());
        assertEquals("$4.99", text(fountain, R.id.wish_purchase_gold_price));
        assertEquals("$2.99", text(fountain, R.id.wish_purchase_silver_price));
        assertEquals("$0.99", text(fountain, R.id.wish_purchase_copper_price));
        // The gold purchase fails with the network-failure toast and stores no coin; the first
        // back closes the purchase view, the second finishes the activity.
        fountain.findViewById(R.id.wish_purchase_gold_button).performClick();
        assertTrue(StandIn.waitFor(() -> app.getString(R.string.status_network_failure).equals(ShadowToast.getTextOfLatestToast()), 5000));
        assertNull(ModulePrefs.instance.getWishCoin());
        fountain.onBackPressed();
        assertFalse(fountain.findViewById(R.id.wish_purchase_view).isShown());
        fountain.onBackPressed();
        assertTrue(fountain.isFinishing());

        // The test's own purchase of a copper coin, through the billing stand-in's hook; the
        // next visit picks it up (and may skip the intro now).
        BillingClient.Stub.setPurchases("inapp", Collections.singletonList(purchase("zodiac.wishcoin.copper", "coin-1")));
        WishFountainActivity next = open(new Intent(app, WishFountainActivity.class));
        // With skip true the skip button is clicked once shown; the owned copper purchase becomes
        // the stored coin and the count reads 1.
        enterFountain(next, true);
        assertEquals(MembershipTier.COPPER, ModulePrefs.instance.getWishCoin());
        assertEquals("1", text(next, R.id.wish_coin_count));
        View nextCard = next.findViewById(R.id.wish_card_button);
        assertTrue(StandIn.waitFor(nextCard::hasOnClickListeners, 5000));
        nextCard.performClick();
        assertTrue(next.findViewById(R.id.wish_edit_view).isShown());
        // Sending with an empty input only toasts; idle(10) lets the toast post before it is read.
        next.findViewById(R.id.wish_edit_button).performClick();
        idle(10);
        assertEquals(app.getString(R.string.toast_wish_empty), ShadowToast.getTextOfLatestToast());

        ((EditText) next.findViewById(R.id.wish_edit_input)).setText("  Win the village race.  ");
        next.findViewById(R.id.wish_edit_button).performClick();
        // The edit view hides once the send succeeds; then the coin is gone from prefs and the
        // count, and the store is polled until it lists no owned purchase.
        assertTrue(StandIn.waitFor(() -> !next.findViewById(R.id.wish_edit_view).isShown(), 20000));
        // Sent: the coin is spent, and the wish is mine, in the copper tier.
        assertNull(ModulePrefs.instance.getWishCoin());
        assertEquals("0", text(next, R.id.wish_coin_count));
        assertTrue(StandIn.waitFor(() -> ownedPurchases().isEmpty(), 5000));
        // getAllWishes puts the sent wish first, and getWishesFor(COPPER) lists it first in its
        // tier.
        Wish mine = api.getWishes().getWishView().getAllWishes().get(0);
        assertEquals("Win the village race.", mine.getContent());
        assertEquals(MembershipTier.COPPER, mine.getCoin());
        assertEquals("Win the village race.", api.getWishes().getWishView().getWishesFor(MembershipTier.COPPER).get(0).getContent());

        // The list icon appears with a wish of mine and opens the lists.
        View icon = next.findViewById(R.id.wish_list_icon);
        // Waits for the icon's click listener rather than its visibility before clicking.
        assertTrue(StandIn.waitFor(icon::hasOnClickListeners, 5000));
        icon.performClick();
        assertEquals(WishListActivity.class.getName(), StandIn.nextStarted().getComponent().getClassName());
    }

    // ---- Wish lists --------------------------------------------------------------------------

    @Test
    public void theWishListsShowEachTiersWishesAndMineAsTheServerKeepsThem() {
        WishRepository.WishApi wishes = api.getWishes().getApi();
        AtomicBoolean sent = new AtomicBoolean();
        // Sends a copper wish signed Luna and waits for the success callback; the error callback
        // does nothing, so a failure shows only as the 20 s timeout.
        wishes.sendWish("Learn to sail.", "Luna", MembershipTier.COPPER, wish -> { sent.set(true); return kotlin.Unit.INSTANCE; },
                () -> kotlin.Unit.INSTANCE);
        assertTrue(StandIn.waitFor(sent::get, 20000));

        // A new start drops the caches; the fountain's loads fill them again from the server.
        api.clearCaches();
        // One success per tier plus one for loadMyWishes; with the three tiers the lists show, the
        // count must reach 4.
        AtomicInteger loaded = new AtomicInteger();
        for (MembershipTier tier : MembershipTier.values())
            wishes.loadWishes(tier, list -> { loaded.incrementAndGet(); return kotlin.Unit.INSTANCE; }, () -> kotlin.Unit.INSTANCE);
        wishes.loadMyWishes(list -> { loaded.incrementAndGet(); return kotlin.Unit.INSTANCE; }, () -> kotlin.Unit.INSTANCE);
        assertTrue(StandIn.waitFor(() -> loaded.get() == 4, 20000));

        WishListActivity lists = open(new Intent(app, WishListActivity.class));
        ViewPager pager = lists.findViewById(ViewIds.wish_list_pager);
        idle(100);
        assertEquals(Arrays.asList("Gold", "Silver", "Copper", "My wishes"), Arrays.asList(
                pager.getAdapter().getPageTitle(0), pager.getAdapter().getPageTitle(1),
                pager.getAdapter().getPageTitle(2), pager.getAdapter().getPageTitle(3)));
        // listed lays out each tab's recycler before reading it, so rows beyond the first screen
        // are included.
        String gold = listed(lists, 0), silver = listed(lists, 1), copper = listed(lists, 2), mine = listed(lists, 3);
        // Each tier lists only its own wishes, and My wishes holds the sent wish but not the other
        // copper wish.
        assertTrue(gold, gold.contains("A healthy year for my whole family.") && gold.contains("To open my own bakery."));
        assertFalse(gold.contains("Pass my exams in June."));
        assertTrue(silver, silver.contains("Pass my exams in June.") && silver.contains("See the northern lights."));
        assertTrue(copper, copper.contains("Learn to sail.") && copper.contains("Find my lost cat."));
        assertTrue(mine, mine.contains("Learn to sail."));
        assertFalse(mine, mine.contains("Find my lost cat."));
    }

    // ---- Survey popup / design choice (time-limited, until 2020-08-31) -----------------------

    @Test
    public void theSurveyEndedSoTodayShowsNoPopupOrBannerWhileItsScreensStillWork() {
        AppPrefs.instance.setOpenCount(5); // the opens the survey waits for, as the app counts them
        MainActivity main = open(new Intent(app, MainActivity.class));
        assertTrue(StandIn.waitFor(() -> today(main).findViewById(R.id.period_fragment_content_layout).isShown(), 20000));
        idle(1500); // the popup would come 1.2 s after the horoscope shows
        // No dialog, no viewed flag and no survey card on Today: nothing of the survey shows even
        // with the open count reached.
        assertNull(ShadowDialog.getLatestDialog());
        assertFalse(SurveyPopup.instance.isPopupViewed());
        assertFalse(today(main).findViewById(R.id.today_fragment_survey_card).isShown());

        // The design choice screen, as the (absent) choice list would open it.
        ChoiceCatcher catcher = new ChoiceCatcher();
        // Registered only for this block and unregistered in finally, so a failed assertion never
        // leaves the catcher on the default bus.
        EventBus.getDefault().register(catcher);
        try {
            // Extras: card 2, not yet chosen, image 3; the header title follows the card number.
            ChoiceViewActivity choice = open(new Intent(app, ChoiceViewActivity.class)
                    .putExtra("arg_card", 2).putExtra("arg_chosen", false).putExtra("arg_image", 3));
            assertEquals("Design 2", text(choice, ViewIds.choice_view_header_title));
            assertTrue(choice.findViewById(ViewIds.choice_view_header_radio_normal).isShown());
            // Two clicks on the radio post a single choice: cards holds only 2, and the header
            // shows the chosen state.
            choice.findViewById(ViewIds.choice_view_header_radio).performClick();
            choice.findViewById(ViewIds.choice_view_header_radio).performClick();
            assertTrue(choice.findViewById(ViewIds.choice_view_header_radio_chosen).isShown());
            assertEquals(Collections.singletonList(2), catcher.cards);
            choice.findViewById(ViewIds.choice_view_header_left_button).performClick();
            assertTrue(choice.isFinishing());
        } finally {
            EventBus.getDefault().unregister(catcher);
        }

        // The web form loads the survey page from the content server.
        WebFormActivity form = open(new Intent(app, WebFormActivity.class));
        // The form's WebView is the first child of the content view; its last loaded URL must be
        // the server's base URL plus /survey/10607.
        WebView web = (WebView) ((ViewGroup) form.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(StandIn.server().baseUrl() + "/survey/10607", shadowOf(web).getLastLoadedUrl());
        form.onBackPressed();
        assertTrue(form.isFinishing());
    }

    /** Takes the choices the design screen posts. */
    public static class ChoiceCatcher {
        final List<Integer> cards = new ArrayList<>();

        @Subscribe
        public void onChoice(SurveyChoice choice) {
            // Public, static and @Subscribe so EventBus can find and call it; indexes are kept in
            // posting order.
            cards.add(choice.getIndex());
        }
    }

    // ---- helpers -----------------------------------------------------------------------------

    private static Fragment shownFragment(PalmV2Activity palm) {
        // Looks inside the nav host fragment and returns its child only when there is exactly one
        // with a view, otherwise null.
        List<Fragment> shown = palm.getSupportFragmentManager().findFragmentById(R.id.palm_fragment_container)
                .getChildFragmentManager().getFragments();
        return shown.size() == 1 && shown.get(0).getView() != null ? shown.get(0) : null;
    }

    /** The palm flow's current screen. */
    private static String screen(PalmV2Activity palm) {
        // String.valueOf turns a destination with no label into "null" rather than throwing.
        return String.valueOf(Navigation.findNavController(palm, R.id.palm_fragment_container).getCurrentDestination().getLabel());
    }

    /** The system's answer to the screen's last permission request. */
    private static void answerPermission(Activity activity, int result) {
        // Builds the result with the framework's permission-result extras and dispatches it under
        // the requestPermissions key; the single result entry covers the one camera permission
        // asked for here.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        Intent answer = new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", request.requestedPermissions)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[]{result});
        shadowOf(activity).internalCallDispatchActivityResult("@android:requestPermissions:", request.requestCode,
                Activity.RESULT_OK, answer);
    }

    private static void stroke(View view, float x0, float y0, float x1, float y1) {
        // Four events 20 ms apart at fractions 0, 1/3, 2/3 and 1 of the line: from y 210 to 890
        // they land at 210, about 436.7, about 663.3 and 890.
        long t = SystemClock.uptimeMillis();
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP};
        for (int i = 0; i < actions.length; i++) {
            float f = i / 3f;
            MotionEvent e = MotionEvent.obtain(t, t + i * 20, actions[i], x0 + (x1 - x0) * f, y0 + (y1 - y0) * f, 0);
            view.dispatchTouchEvent(e);
            // Each obtained event goes back to the pool once it has been dispatched.
            e.recycle();
        }
    }

    private static View today(MainActivity main) {
        // Walks the HoroscopeFragment's child fragments to the TodayFragment and returns its page
        // view.
        for (Fragment f : main.getSupportFragmentManager().getFragments())
            if (f instanceof HoroscopeFragment)
                for (Fragment page : f.getChildFragmentManager().getFragments())
                    if (page instanceof TodayFragment) return ((TodayFragment) page).getPageView();
        throw new AssertionError("no today page");
    }

    /** Taps through the fountain's intro (or skips it once seen) until the fountain shows. */
    private static void enterFountain(Activity fountain, boolean skip) {
        View root = fountain.findViewById(R.id.wish_fountain_root_view);
        View skipButton = fountain.findViewById(R.id.wish_fountain_entrance_skip_button);
        // Every poll repeats the tap or the skip click, so an intro that needs several taps keeps
        // advancing for up to 30 s.
        assertTrue(StandIn.waitFor(() -> {
            if (skip && skipButton.isShown()) skipButton.performClick();
            else if (!skip) tap(root);
            return fountain.findViewById(R.id.wish_bottom_card).isShown();
        }, 30000));
    }

    private static void tap(View view) {
        long now = SystemClock.uptimeMillis();
        // A down and an up at (100, 100), 50 ms apart, make one short tap on the given view.
        MotionEvent down = MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 100, 100, 0);
        MotionEvent up = MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 100, 100, 0);
        view.dispatchTouchEvent(down);
        view.dispatchTouchEvent(up);
        down.recycle();
        up.recycle();
    }

    private static String shown(Activity activity, int id) {
        return StandIn.visibleText(activity.findViewById(id));
    }

    /** The texts of a wish list tab. */
    private static String listed(WishListActivity lists, int tab) {
        View page = lists.getAdapter().getItem(tab).getView();
        RecyclerView recycler = page.findViewById(R.id.wish_list_recycler);
        // Measures and lays out the recycler at 1080 by 4000 px so its rows are bound whatever
        // size the page had.
        recycler.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        recycler.layout(0, 0, 1080, 4000);
        return StandIn.visibleText(page);
    }

    /** What the store holds for this user (the billing stand-in, asked as the app asks it). */
    private List<Purchase> ownedPurchases() {
        // A separate BillingClient with an empty listener and empty connection callbacks;
        // queryPurchases is called at once, relying on it answering from the Stub's purchases
        // without waiting for setup.
        BillingClient store = BillingClient.newBuilder(app).setListener((result, purchases) -> { }).build();
        store.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult result) {
            }

            @Override
            public void onBillingServiceDisconnected() {
            }
        });
        return store.queryPurchases("inapp").getPurchasesList();
    }

    private static Purchase purchase(String sku, String token) {
        try {
            // The purchase JSON is built by concatenation with purchaseState 0 and the current
            // time; sku and token go in unescaped, so they must contain no quotes.
            return new Purchase("{\"productId\":\"" + sku + "\",\"orderId\":\"GPA." + token + "\",\"purchaseToken\":\""
                    + token + "\",\"purchaseTime\":" + System.currentTimeMillis() + ",\"purchaseState\":0}", "sig");
        } catch (JSONException e) {
            // JSONException is checked, so it is rethrown as AssertionError to keep callers free
            // of throws clauses.
            throw new AssertionError(e);
        }
    }

    /** The state the app sets after a verified purchase, and the module images as a verified download leaves them. */
    private static void unlockWithImages() {
        // Five flags only: palm reading needs no image download.
        SubscriptionManager.unlimitedAccess = true;
        ModuleImages.ImageStatus images = ModuleImages.ImageStatus.INSTANCE;
        images.setTarotDownloaded(true);
        images.setCookieDownloaded(true);
        images.setBallDownloaded(true);
        images.setCompatibleDownloaded(true);
        images.setWishingDownloaded(true);
    }

    /** A card of the tarot fan not drawn yet. */
    private static View fanCard(ViewGroup stack) {
        // Fan cards are tagged left_N or right_N; a card qualifies when visible and its tag is not
        // among the stored drawn tags.
        Set<String> drawn = ModulePrefs.instance.getTarot().getTags();
        for (int i = 0; i < stack.getChildCount(); i++) {
            View card = stack.getChildAt(i);
            if (String.valueOf(card.getTag()).matches("(left|right)_\\d+") && card.getVisibility() == View.VISIBLE && !drawn.contains(card.getTag())) return card;
        }
        throw new AssertionError("no card left in the fan");
    }

    private Set<String> titles(ModulePrefs.TarotState state) {
        Set<String> titles = new HashSet<>();
        for (TarotActivity.Card card : state.getCards().values())
            titles.add(app.getString(app.getResources().getIdentifier("tarot_title_" + card.getId(), "string", app.getPackageName())));
        return titles;
    }

    /** Taps a cookie until it takes the tap (it does once it has landed and pulsed). */
    private static void breakCookie(Activity cookies, int number) {
        // The stored word count is taken first; the poll clicks the cookie while it is shown until
        // the count grows, so taps it ignores are simply repeated.
        int before = ModulePrefs.instance.getFortuneCookie().getWords().size();
        View cookie = cookies.findViewById(cookies.getResources().getIdentifier(
                "fortune_cookie_activity_cookie_" + number, "id", cookies.getPackageName()));
        assertTrue(StandIn.waitFor(() -> {
            if (cookie.isShown()) cookie.performClick();
            return ModulePrefs.instance.getFortuneCookie().getWords().size() > before;
        }, 10000));
    }

    /** An activity taken only through onCreate, as a gate that finishes it there leaves it. */
    private <T extends Activity> T created(Class<T> type) {
        // create() only, and the controller still goes into opened so closeScreens tears it down.
        ActivityController<T> controller = Robolectric.buildActivity(type).create();
        opened.add(controller);
        return controller.get();
    }

    private <T extends Activity> T open(Intent intent) {
        try {
            // StandIn.open resolves the intent's class by name, hence the checked
            // ClassNotFoundException, wrapped here as an AssertionError.
            ActivityController<T> controller = StandIn.open(intent);
            opened.add(controller);
            return controller.get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** A view of the feature card at a position, scrolled into view. */
    private static View card(RecyclerView grid, int position, int id) {
        // Scrolls the grid and lets 50 ms of looper time pass so the holder at that position gets
        // bound; an unbound position gives null and a NullPointerException here.
        grid.scrollToPosition(position);
        idle(50);
        return grid.findViewHolderForAdapterPosition(position).itemView.findViewById(id);
    }

    /** Runs the app's main thread on its own clock until the condition holds or the time is up. */
    private static boolean idleUntil(BooleanSupplier condition, long ms) {
        // Checks before each 20 ms step and once more at the end; 15000 ms allows at most 750
        // steps.
        for (long spent = 0; spent < ms && !condition.getAsBoolean(); spent += 20) idle(20);
        return condition.getAsBoolean();
    }

    /** Runs the app's main thread for some of its own time (its delays and animations). */
    private static void idle(long ms) {
        // idleFor advances the main looper's clock by the given time and runs the tasks that fall
        // due, without real waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }
}
