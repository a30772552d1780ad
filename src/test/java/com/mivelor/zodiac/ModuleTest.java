package com.mivelor.zodiac;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.android.billingclient.api.BillingClient;
import com.mivelor.zodiac.view.activity.PurchaseActivity;
import com.mivelor.zodiac.view.activity.module.CompatibleActivity;
import com.mivelor.zodiac.view.activity.module.DownloadActivity;
import com.mivelor.zodiac.view.activity.module.FeatureListActivity;
import com.mivelor.zodiac.view.activity.module.FortuneCookieActivity;
import com.mivelor.zodiac.view.activity.module.MagicBallActivity;
import com.mivelor.zodiac.view.activity.module.TarotActivity;
import com.mivelor.zodiac.view.activity.palm.PalmV2Activity;
import com.mivelor.zodiac.view.activity.wish.WishFountainActivity;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import app.analytics.ApiClient;
import app.analytics.ModuleImages;
import app.analytics.RestrictionManager;
import app.billing.PurchaseState;
import app.billing.SubscriptionManager;
import app.billing.UnlockSource;
import app.config.ViewIds;
import app.event.ModuleImagesReadyEvent;
import app.model.FortuneType;
import app.model.ZodiacSign;
import app.modules.ModuleRegistry;
import app.prefs.AppPrefs;
import app.prefs.ModulePrefs;
import app.prefs.UserPrefs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Issue 7, the purchase screen and the fortune modules: jobs #36-#47. */
@RunWith(RobolectricTestRunner.class)
public class ModuleTest {
    private final List<ActivityController<?>> opened = new ArrayList<>();
    private final ZodiacApp app = ZodiacApp.instance;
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
        BillingClient.Stub.setPurchases(null);
        ModuleRegistry.INSTANCE.reset();
        for (int i = opened.size() - 1; i >= 0; i--) {
            try {
                opened.get(i).pause().stop().destroy();
            } catch (RuntimeException ignored) {
                // already finished or destroyed by the app
            }
        }
    }

    // ---- #36 ---------------------------------------------------------------------------------

    @Test
    public void thePurchaseScreenOffersTheActivatedProductsAndUnpaidBuyingOrTheAdLeavesItLocked() {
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

        purchase.findViewById(R.id.purchase_close).performClick();
        assertTrue(purchase.isFinishing());
    }

    // ---- the gate of #39-#43 -----------------------------------------------------------------

    @Test
    public void unpaidEachGatedModuleOpensThePurchaseScreenInsteadAndPaidItOpens() {
        for (Class<? extends Activity> module : Arrays.asList(TarotActivity.class, FortuneCookieActivity.class,
                MagicBallActivity.class, CompatibleActivity.class, PalmV2Activity.class)) {
            // create() only: the gate finishes the screen in onCreate.
            Activity screen = Robolectric.buildActivity(module).create().get();
            assertTrue(module.getSimpleName(), screen.isFinishing());
            Intent next = StandIn.nextStarted();
            assertEquals(PurchaseActivity.class.getName(), next.getComponent().getClassName());
            assertEquals(UnlockSource.FEATURE, next.getSerializableExtra("enter_from"));
            // The app starts a screen of one kind at most once in 500 ms (by the real clock).
            long started = System.currentTimeMillis();
            StandIn.waitFor(() -> System.currentTimeMillis() - started > 500, 1000);
        }

        // The state the app sets after a verified purchase; the images as a verified download leaves them.
        SubscriptionManager.unlimitedAccess = true;
        ModuleImages.ImageStatus.INSTANCE.setTarotDownloaded(true);
        TarotActivity tarot = open(new Intent(app, TarotActivity.class));
        assertFalse(tarot.isFinishing());
        assertNull(StandIn.nextStarted());
        assertEquals(app.getString(R.string.title_tarot), text(tarot, ViewIds.header_title));
    }

    // ---- #37 ---------------------------------------------------------------------------------

    @Test
    public void theFeatureListShowsSixCardsMaskedUntilDownloadedWithVipBadgesAndOpensThem() {
        FeatureListActivity list = open(new Intent(app, FeatureListActivity.class));
        RecyclerView grid = list.findViewById(ViewIds.feature_list_recycler);
        assertEquals(6, grid.getAdapter().getItemCount());
        // Order: palm, wishing, tarot, compatible, cookie, magic 8. Palm needs no download.
        boolean[] masked = {false, true, true, true, true, true};
        boolean[] badged = {true, false, true, true, true, true};
        for (int i = 0; i < 6; i++) {
            assertEquals("mask " + i, masked[i], card(grid, i, R.id.module_card_mask).getVisibility() == View.VISIBLE);
            assertEquals("badge " + i, badged[i], card(grid, i, R.id.module_card_vip_badge).getVisibility() == View.VISIBLE);
        }

        // What the download step stores and posts once the tarot images are verified.
        ModuleImages.ImageStatus.INSTANCE.setTarotDownloaded(true);
        EventBus.getDefault().post(new ModuleImagesReadyEvent());
        idle(100);
        assertEquals(View.GONE, card(grid, 2, R.id.module_card_mask).getVisibility());
        assertEquals(View.VISIBLE, card(grid, 3, R.id.module_card_mask).getVisibility());

        card(grid, 2, R.id.module_card_container).performClick();
        assertEquals(TarotActivity.class.getName(), StandIn.nextStarted().getComponent().getClassName());
        card(grid, 1, R.id.module_card_container).performClick();
        assertEquals(WishFountainActivity.class.getName(), StandIn.nextStarted().getComponent().getClassName());
    }

    // ---- #38 ---------------------------------------------------------------------------------

    @Test
    public void aModuleWithoutItsImagesGoesToTheDownloadWhichTheServerCannotSatisfy() throws Exception {
        SubscriptionManager.unlimitedAccess = true; // the state the app sets after a verified purchase
        TarotActivity tarot = Robolectric.buildActivity(TarotActivity.class).create().get();
        assertTrue(tarot.isFinishing());
        Intent next = StandIn.nextStarted();
        assertEquals(DownloadActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(FortuneType.TAROT, ModuleImages.ModulePreloader.INSTANCE.getCurrentModule());

        // A file already in the module folder counts only if its SHA-1 matches.
        File stale = ModuleImages.INSTANCE.getCacheFile("tarot_bg.png");
        try (FileOutputStream out = new FileOutputStream(stale)) {
            out.write(new byte[]{1, 2, 3});
        }
        assertFalse(ModuleImages.INSTANCE.isCachedValid("tarot_bg.png"));

        DownloadActivity download = open(next);
        assertEquals(app.getString(R.string.title_tarot), text(download, ViewIds.header_title));
        assertTrue(text(download, ViewIds.download_button).matches("Download \\([0-9.]+ [KM]B\\)"));
        download.findViewById(ViewIds.download_button).performClick();
        assertFalse(download.findViewById(ViewIds.download_button).isShown());

        // The stand-in has no module images (404): the download fails and nothing is marked ready.
        assertTrue(StandIn.waitFor(() -> download.findViewById(ViewIds.download_retry).isShown(), 20000));
        assertEquals(app.getString(R.string.module_download_error), text(download, ViewIds.download_status));
        assertFalse(ModuleImages.ImageStatus.INSTANCE.isTarotDownloaded());
        assertFalse(ModuleImages.INSTANCE.isModuleReady(FortuneType.TAROT));
        assertFalse(ModuleImages.INSTANCE.isCachedValid("tarot_bg.png"));
        assertNull(StandIn.nextStarted());
        // After a failure, back closes at once.
        download.onBackPressed();
        assertTrue(download.isFinishing());
    }

    // ---- #39 ---------------------------------------------------------------------------------

    @Test
    public void tarotDrawsACardPerDimensionShowsItsReadingAndKeepsTheDrawForTheDay() {
        unlockWithImages();
        System.out.println("DBG clocks real=" + new java.util.Date() + " fw=" + new java.util.Date(org.robolectric.shadows.ShadowSystem.currentTimeMillis()) + " isToday=" + android.text.format.DateUtils.isToday(new java.util.Date().getTime()) + " tz=" + java.util.TimeZone.getDefault().getID());
        TarotActivity tarot = open(new Intent(app, TarotActivity.class));
        ViewGroup stack = tarot.findViewById(ViewIds.tarot_animation_layout);

        for (int drawn = 0; drawn < 3; drawn++) {
            assertTrue(StandIn.waitFor(() -> !tarot.isAnimating(), 10000));
            View c = fanCard(stack);
            System.out.println("DBG click " + c.getTag() + " l=" + c.hasOnClickListeners() + " anim=" + tarot.isAnimating() + " r=" + c.performClick() + " anim=" + tarot.isAnimating() + " " + com.pixplicity.easyprefs.library.Prefs.getString("module_tarot_status", null));
        }
        assertTrue(StandIn.waitFor(() -> tarot.findViewById(ViewIds.tarot_result_layout).isShown() && !tarot.isAnimating(), 10000));
        ModulePrefs.TarotState state = ModulePrefs.instance.getTarot();
        System.out.println("DBG " + com.pixplicity.easyprefs.library.Prefs.getString("module_tarot_status", null) + " anim=" + tarot.isAnimating() + " children=" + stack.getChildCount());
        assertEquals(3, state.getCards().size());
        assertEquals(3, state.getTags().size());
        String title = text(tarot, ViewIds.tarot_title);
        assertTrue(title, titles(state).contains(title));
        assertFalse(text(tarot, ViewIds.tarot_content).isEmpty());

        // The same day, the reading comes back as drawn.
        TarotActivity again = open(new Intent(app, TarotActivity.class));
        assertFalse(again.findViewById(ViewIds.tarot_animation_layout).isShown());
        assertTrue(titles(state).contains(text(again, ViewIds.tarot_title)));
        assertEquals(state.getCards(), ModulePrefs.instance.getTarot().getCards());
    }

    // ---- #40 ---------------------------------------------------------------------------------

    @Test
    public void aBrokenCookieShowsItsFortuneAndTheNextCookieAnotherOneBothKeptForTheDay() {
        unlockWithImages();
        FortuneCookieActivity cookies = open(new Intent(app, FortuneCookieActivity.class));
        String[] words = app.getResources().getStringArray(R.array.fortune_cookie_words);
        TextView paper = cookies.findViewById(ViewIds.fortune_cookie_activity_text);

        breakCookie(cookies, 1);
        ModulePrefs.FortuneCookie state = ModulePrefs.instance.getFortuneCookie();
        String first = words[state.getWords().get(0)];
        assertTrue(StandIn.waitFor(() -> paper.isShown() && paper.getText().toString().equals(first), 10000));

        // "Pick another" brings back the four cookies left.
        View pick = cookies.findViewById(ViewIds.fortune_cookie_activity_button);
        assertTrue(StandIn.waitFor(() -> pick.hasOnClickListeners() && pick.isShown(), 10000));
        pick.performClick();
        breakCookie(cookies, 3);
        state = ModulePrefs.instance.getFortuneCookie();
        assertEquals(Boolean.TRUE, state.getStatus().get(1));
        assertEquals(Boolean.TRUE, state.getStatus().get(3));
        String second = words[state.getWords().get(1)];
        assertFalse(first.equals(second));
        assertTrue(StandIn.waitFor(() -> paper.isShown() && paper.getText().toString().equals(second), 10000));
    }

    // ---- #41 ---------------------------------------------------------------------------------

    @Test
    public void aShakeOrATapOnTheMagicBallBringsAnAnswer() {
        unlockWithImages();
        SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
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
        shadowOf(sensors).sendSensorEventToListeners(shake);
        assertTrue(ball.isAnimating());
        assertTrue(StandIn.waitFor(() -> answer.getVisibility() == View.VISIBLE && !ball.isAnimating(), 10000));
        assertTrue(ball.getAnswerShowing());

        // A tap asks again: the answer goes, and a new one comes.
        ball.findViewById(ViewIds.magic_ball_activity_button).performClick();
        assertEquals(View.GONE, answer.getVisibility());
        assertTrue(ball.isAnimating());
        assertTrue(StandIn.waitFor(() -> answer.getVisibility() == View.VISIBLE && !ball.isAnimating(), 10000));
    }

    // ---- #42 ---------------------------------------------------------------------------------

    @Test
    public void compatibilityNeedsTwoSignsThenShowsTheServersReadingForThePair() {
        unlockWithImages();
        CompatibleActivity compatible = open(new Intent(app, CompatibleActivity.class));
        idle(100);

        compatible.findViewById(R.id.compatible_submit).performClick();
        assertEquals(app.getString(R.string.toast_compatible_choose_both), ShadowToast.getTextOfLatestToast());
        compatible.findViewById(R.id.compatible_aries_holder).performClick();
        idle(500);
        compatible.findViewById(R.id.compatible_submit).performClick();
        assertEquals(app.getString(R.string.toast_compatible_choose_both), ShadowToast.getTextOfLatestToast());
        compatible.findViewById(R.id.compatible_leo_holder).performClick();
        idle(500);
        assertEquals("Aries", text(compatible, R.id.compatible_1st_label));
        assertEquals("Leo", text(compatible, R.id.compatible_2nd_label));
        assertEquals(app.getString(R.string.button_submit), text(compatible, R.id.compatible_submit_text));

        compatible.findViewById(R.id.compatible_submit).performClick();
        assertTrue(StandIn.waitFor(() -> compatible.findViewById(R.id.compatible_result_layout).isShown(), 20000));
        // Two fire signs: the stand-in rates the pair high.
        assertEquals("Aries and Leo understand each other almost without words. A bright, easy match.",
                text(compatible, R.id.compatible_summary));
        assertEquals("Feelings flow freely between Aries and Leo.", text(compatible, R.id.compatible_emotions));
        assertFalse(text(compatible, R.id.compatible_trust).isEmpty());
        assertFalse(compatible.findViewById(R.id.compatible_zodiac_list).isShown());
    }

    // ---- helpers -----------------------------------------------------------------------------

    /** The state the app sets after a verified purchase, and the module images as a verified download leaves them. */
    private static void unlockWithImages() {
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
        int before = ModulePrefs.instance.getFortuneCookie().getWords().size();
        View cookie = cookies.findViewById(cookies.getResources().getIdentifier(
                "fortune_cookie_activity_cookie_" + number, "id", cookies.getPackageName()));
        assertTrue(StandIn.waitFor(() -> {
            if (cookie.isShown()) cookie.performClick();
            return ModulePrefs.instance.getFortuneCookie().getWords().size() > before;
        }, 10000));
    }

    private <T extends Activity> T open(Intent intent) {
        try {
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
        grid.scrollToPosition(position);
        idle(50);
        return grid.findViewHolderForAdapterPosition(position).itemView.findViewById(id);
    }

    /** Runs the app's main thread for some of its own time (its delays and animations). */
    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }
}
