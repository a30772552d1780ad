/*
 * Robolectric tests that drive MainActivity's horoscope tab against the StandIn server. Before
 * each test startLikeTheSplash repeats the splash's start steps (clear the client's caches,
 * initialize, wait until ready, mark a sign as chosen), and each test then opens MainActivity with
 * a sign written to UserPrefs. The helpers find views by walking fragment managers: horoscope
 * finds the HoroscopeFragment among the activity's fragments, page finds a PeriodFragment of a
 * given class among its child fragments and returns its page view, and text and textSize read
 * TextViews from that view. The tests cover a sign change, the year tab title, a failed and a late
 * start check, the font panel and the prediction detail for two data sources.
 */
package com.mivelor.zodiac;

import android.content.Intent;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.mivelor.zodiac.view.activity.MainActivity;
import com.mivelor.zodiac.view.activity.PredictionActivity;
import com.mivelor.zodiac.view.activity.ZodiacActivity;
import com.mivelor.zodiac.view.activity.poll.PollActivity;
import com.mivelor.zodiac.view.fragment.HoroscopeFragment;
import com.mivelor.zodiac.view.fragment.horoscope.CharacteristicFragment;
import com.mivelor.zodiac.view.fragment.horoscope.MonthFragment;
import com.mivelor.zodiac.view.fragment.horoscope.PeriodFragment;
import com.mivelor.zodiac.view.fragment.horoscope.TodayFragment;
import com.mivelor.zodiac.view.fragment.horoscope.TomorrowFragment;
import com.mivelor.zodiac.view.fragment.horoscope.WeekFragment;
import com.mivelor.zodiac.view.fragment.horoscope.YearFragment;
import com.mivelor.zodiac.view.fragment.prediction.PredictionFragment;
import com.ogaclejapan.smarttablayout.SmartTabLayout;
import com.pixplicity.easyprefs.library.Prefs;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.analytics.ApiClient;
import app.config.ViewIds;
import app.model.HoroscopePeriod;
import app.model.TextSize;
import app.model.ZodiacSign;
import app.prefs.AppPrefs;
import app.prefs.UserPrefs;
import com.mivelor.zodiac.model.horoscope.Horoscope;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The horoscope period pages, the font-size panel and the prediction detail by topic. */
@RunWith(RobolectricTestRunner.class)
public class HoroscopeTest {
    /**
     * The five period page classes whose horoscope_general text is checked for the sign name;
     * CharacteristicFragment is kept apart because the tests read its analysis_strengths field
     * instead.
     */
    private static final List<Class<? extends PeriodFragment>> DATED_PAGES = Arrays.asList(
            TodayFragment.class, TomorrowFragment.class, WeekFragment.class, MonthFragment.class, YearFragment.class);

    /**
     * Taken from ZodiacApp's companion, so each test shares the app's own client, and any flag it
     * changes (ready, connecting, caches) with the screens under test.
     */
    private ApiClient api;

    @Before
    public void startLikeTheSplash() {
        // StandIn.server() is called before initialize so the client's start check has a server to
        // reach; the 20 s wait below fails setup unless getReady turns true.
        StandIn.server();
        api = ZodiacApp.Companion.getApiClient();
        // The Splash's start steps: drop the caches, then check the server.
        api.clearCaches();
        // The callback ignores the status and only returns Unit, since readiness is checked
        // through getReady instead.
        api.initialize(status -> kotlin.Unit.INSTANCE);
        assertTrue(StandIn.waitFor(() -> api.getReady(), 20000));
        AppPrefs.instance.setZodiacChosen(true);
    }

    @Test
    public void thePeriodPagesShowTheChosenSignAndFollowASignChange() throws Exception {
        // Leo first: the characteristic page must show Leo's strengths text and every period page
        // must name Leo before the sign change is tried.
        MainActivity main = openMain(ZodiacSign.LEO);

        assertEquals("Creative, passionate, generous and warm-hearted.", text(page(main, CharacteristicFragment.class), R.id.analysis_strengths));
        for (Class<? extends PeriodFragment> period : DATED_PAGES)
            assertTrue(period.getSimpleName(), text(page(main, period), R.id.horoscope_general).contains("Leo"));

        // The header title opens the sign choice; picking another sign reloads every page.
        horoscope(main).requireView().findViewById(R.id.header_title).performClick();
        // nextStarted hands back the intent the header click started, and StandIn.open turns it
        // into a running ZodiacActivity so its icons can be clicked.
        ZodiacActivity zodiac = StandIn.<ZodiacActivity>open(StandIn.nextStarted()).get();
        zodiac.findViewById(ViewIds.zodiac_pisces_icon).performClick();

        // The reload after the pick is asynchronous, so the Today page is polled for up to 20 s;
        // the header, characteristic page and other pages are checked only after this wait.
        assertTrue(StandIn.waitFor(() -> text(page(main, TodayFragment.class), R.id.horoscope_general).contains("Pisces"), 20000));
        assertEquals("Pisces", text(horoscope(main).requireView(), R.id.header_title));
        assertTrue(text(page(main, CharacteristicFragment.class), R.id.analysis_strengths).startsWith("Compassionate"));
        for (Class<? extends PeriodFragment> period : DATED_PAGES)
            assertTrue(period.getSimpleName(), text(page(main, period), R.id.horoscope_general).contains("Pisces"));
    }

    @Test
    public void theYearTabIsTitledWithTheYearItsHoroscopeIsWrittenFor() {
        MainActivity main = openMain(ZodiacSign.LEO);
        SmartTabLayout tabs = horoscope(main).requireView().findViewById(R.id.horoscope_tab);
        // The tab index comes from getHoroscopeTypes rather than a fixed number, so the check
        // holds whatever order the tabs are in.
        int year = horoscope(main).getHoroscopeTypes().indexOf(HoroscopePeriod.YEAR);
        String title = ((TextView) tabs.getTabAt(year)).getText().toString();

        // Takes the first standalone four-digit number in the year page's text: a text containing
        // " 1234 " yields "1234", while digits inside a longer number fail the word boundaries;
        // the tab title must equal it exactly.
        Matcher written = Pattern.compile("\\b\\d{4}\\b").matcher(text(page(main, YearFragment.class), R.id.horoscope_general));
        assertTrue(written.find());
        assertEquals(written.group(), title);
    }

    @Test
    public void afterAFailedStartCheckThePagesOfferARetryThatLoadsThem() {
        // No honest way makes the stand-in fail, so the test sets the state ApiClient.initialize
        // leaves when the start check fails (markReady(FAIL) clears ready).
        api.setReady(false);
        // openMainWithoutWaiting is used because openMain would wait for content that the failed
        // state never loads by itself.
        MainActivity main = openMainWithoutWaiting(ZodiacSign.LEO);
        View week = page(main, WeekFragment.class);

        // In the failed state the content layout is gone and the status reads
        // network_disconnected, with the retry button visible.
        assertEquals(View.GONE, week.findViewById(R.id.period_fragment_content_layout).getVisibility());
        assertEquals(main.getString(R.string.network_disconnected), text(week, R.id.period_fragment_status_text));
        View retry = week.findViewById(R.id.period_fragment_retry_button);
        assertEquals(View.VISIBLE, retry.getVisibility());

        // One click must reload more than the Week page: the Today page's content is checked too
        // once the Week content shows.
        retry.performClick();
        assertTrue(StandIn.waitFor(() -> week.findViewById(R.id.period_fragment_content_layout).isShown(), 20000));
        assertTrue(text(week, R.id.horoscope_general).contains("Leo"));
        assertEquals(View.VISIBLE, page(main, TodayFragment.class).findViewById(R.id.period_fragment_content_layout).getVisibility());
    }

    @Test
    public void afterALateStartCheckThePagesAndTheArticlesShow() {
        // The splash opens MainActivity after its animation even when the start check has not
        // answered yet: the test sets the state ApiClient.initialize leaves until then.
        api.setReady(false);
        // Connecting true with ready false is what sets this case apart from the failed one: the
        // status shows the loading text instead of the disconnected one, and the article warning
        // is visible.
        api.setConnecting(true);
        MainActivity main = openMainWithoutWaiting(ZodiacSign.LEO);
        View week = page(main, WeekFragment.class);
        assertEquals(main.getString(R.string.loading_horoscope), text(week, R.id.period_fragment_status_text));
        assertEquals(View.VISIBLE, main.findViewById(R.id.article_warning).getVisibility());

        // Calling initialize again lets the start check answer; the pages and the article list
        // must then fill without any user action.
        api.initialize(status -> kotlin.Unit.INSTANCE);
        assertTrue(StandIn.waitFor(() -> week.findViewById(R.id.period_fragment_content_layout).isShown(), 20000));
        assertTrue(text(week, R.id.horoscope_general).contains("Leo"));
        RecyclerView articles = main.findViewById(R.id.article_recycler);
        // The article list counts as loaded at ten or more items; only then must the list be
        // visible and the warning gone.
        assertTrue(StandIn.waitFor(() -> articles.getAdapter().getItemCount() >= 10, 20000));
        assertEquals(View.VISIBLE, articles.getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.article_warning).getVisibility());
    }

    @Test
    public void theFontPanelChangesTheHoroscopeTextSizeAndKeepsIt() {
        MainActivity main = openMain(ZodiacSign.LEO);
        // The header's right button opens the font panel, which lives in MainActivity's layout and
        // is found through ViewIds rather than R.
        horoscope(main).requireView().findViewById(R.id.header_right_button).performClick();
        View panel = main.findViewById(ViewIds.main_font_setting_layout);
        assertEquals(View.VISIBLE, panel.getVisibility());
        View large = main.findViewById(ViewIds.font_setting_large_text);
        // The large option may get its click listener only after the panel shows, so the test
        // waits up to 5 s before clicking.
        assertTrue(StandIn.waitFor(large::hasOnClickListeners, 5000));

        large.performClick();
        assertEquals(TextSize.LARGE, UserPrefs.INSTANCE.getFontSize());
        // Sizes are compared in pixels: dp converts the expected value with the display's metrics,
        // so LARGE must render horoscope_general at 20 dp and XLARGE at 24 dp, within 0.01 px, on
        // every period page checked.
        assertEquals(dp(main, 20), textSize(page(main, TodayFragment.class)), 0.01);
        assertEquals(dp(main, 20), textSize(page(main, WeekFragment.class)), 0.01);

        // One increase from LARGE reaches XLARGE; the second click checks that the top size is a
        // ceiling and the stored size stays XLARGE.
        View increase = main.findViewById(ViewIds.font_setting_increase);
        increase.performClick();
        increase.performClick(); // already the largest: stays there
        assertEquals(TextSize.XLARGE, UserPrefs.INSTANCE.getFontSize());
        assertEquals(dp(main, 24), textSize(page(main, TodayFragment.class)), 0.01);

        main.findViewById(ViewIds.main_font_setting_close).performClick();
        assertTrue(StandIn.waitFor(() -> panel.getVisibility() == View.GONE, 5000));

        // The kept size applies to a horoscope screen opened later.
        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The new activity reads the kept size from UserPrefs; its Today content is awaited before
        // the text size is compared.
        assertTrue(StandIn.waitFor(() -> page(again, TodayFragment.class).findViewById(R.id.period_fragment_content_layout).isShown(), 20000));
        assertEquals(dp(main, 24), textSize(page(again, TodayFragment.class)), 0.01);
    }

    @Test
    public void moreOpensThePredictionByTopicWithItsSourceAndTwoPolls() throws Exception {
        // Called before openMain so the first load of the pages already uses the PRIMARY slot,
        // under which Today hides the money link.
        pinDataSource("PRIMARY");
        MainActivity main = openMain(ZodiacSign.LEO);
        View today = page(main, TodayFragment.class);
        assertEquals(View.GONE, today.findViewById(R.id.more_horoscope_money).getVisibility());

        today.findViewById(R.id.more_horoscope_career).performClick();
        Intent intent = StandIn.nextStarted();
        // The career link passes period and field as string extras; the detail pager then opens on
        // that field's index, 2 for Career in the four-title list.
        assertEquals("TODAY", intent.getStringExtra("horoscope_period"));
        assertEquals("CAREER", intent.getStringExtra("horoscope_field"));
        PredictionActivity prediction = StandIn.<PredictionActivity>open(intent).get();

        ViewPager pager = prediction.findViewById(ViewIds.prediction_pager);
        assertEquals(Arrays.asList("Love", "Wellness", "Career", "Planets"), titles(pager));
        assertEquals(2, pager.getCurrentItem());
        // The expected text comes from the client's cached horoscope, so the test does not
        // hard-code the career text.
        Horoscope h = api.getHoroscopes().getAccessor().getHoroscope();
        View career = topic(prediction, 2);
        assertEquals(h.getToday().getCareer(), text(career, R.id.prediction_content));
        assertTrue(text(career, R.id.prediction_copyright).contains("Zodiac Stand-in Astrology Desk"));

        // The polls come after the content, so the poll layout is awaited; a click on the first
        // card must start PollActivity with poll2001 as its key.
        assertTrue(StandIn.waitFor(() -> career.findViewById(R.id.prediction_fragment_poll_layout).isShown(), 20000));
        assertEquals("Which sign makes the best friend?", text(career, R.id.poll_1st_card_title));
        assertEquals("Do you read your horoscope every morning?", text(career, R.id.poll_2nd_card_title));
        career.findViewById(R.id.poll_1st_card_container).performClick();
        Intent poll = StandIn.nextStarted();
        assertEquals(PollActivity.class.getName(), poll.getComponent().getClassName());
        assertEquals("poll2001", poll.getStringExtra("poll_key"));

        // Moving the pager to index 3 must bring the planets text onto that topic's page, awaited
        // for up to 5 s.
        pager.setCurrentItem(3);
        assertTrue(StandIn.waitFor(() -> text(topic(prediction, 3), R.id.prediction_content).equals(h.getToday().getPlanets()), 5000));
    }

    @Test
    public void aSecondarySourceGivesTheMoneyTopicAndAMissingHoroscopeClosesTheDetail() throws Exception {
        pinDataSource("SECONDARY");
        MainActivity main = openMain(ZodiacSign.LEO);
        View week = page(main, WeekFragment.class);
        // Under SECONDARY the planets link is hidden and money is offered, the reverse of PRIMARY.
        assertEquals(View.GONE, week.findViewById(R.id.more_horoscope_planets).getVisibility());

        week.findViewById(R.id.more_horoscope_money).performClick();
        Intent intent = StandIn.nextStarted();
        assertEquals("WEEK", intent.getStringExtra("horoscope_period"));
        PredictionActivity prediction = StandIn.<PredictionActivity>open(intent).get();
        ViewPager pager = prediction.findViewById(ViewIds.prediction_pager);
        assertEquals(Arrays.asList("Love", "Wellness", "Career", "Money"), titles(pager));
        View money = topic(prediction, 3);
        assertEquals(api.getHoroscopes().getAccessor().getHoroscope().getWeek().getMoney(), text(money, R.id.prediction_content));
        assertTrue(text(money, R.id.prediction_copyright).contains("Zodiac Stand-in Partner Feed"));

        // A sign change clears the cache: the same intent now has nothing to show.
        api.clearCaches();
        // Reopened with the same intent after clearCaches, the detail finds no horoscope, finishes
        // itself and shows the fail-to-load toast.
        PredictionActivity empty = StandIn.<PredictionActivity>open(intent).get();
        assertTrue(empty.isFinishing());
        assertEquals(empty.getString(R.string.toast_fail_to_load), ShadowToast.getTextOfLatestToast());
    }

    // ---- helpers ------------------------------------------------------------------------------

    /** UserPrefs.dataSource falls back on the machine's time zone; the stored choice pins it. */
    private static void pinDataSource(String slot) {
        // Written before openMain, so the slot is already in place when the pages first load.
        Prefs.putString("user_data_source", slot);
    }

    private MainActivity openMain(ZodiacSign sign) {
        // Waits until both the Today and the Year pages show content, so callers start with the
        // period pages loaded; Today is checked with isShown, Year only with its own visibility.
        MainActivity main = openMainWithoutWaiting(sign);
        assertTrue(StandIn.waitFor(() -> page(main, TodayFragment.class).findViewById(R.id.period_fragment_content_layout).isShown()
                && page(main, YearFragment.class).findViewById(R.id.period_fragment_content_layout).getVisibility() == View.VISIBLE, 20000));
        return main;
    }

    private MainActivity openMainWithoutWaiting(ZodiacSign sign) {
        // The sign is written before the activity is built, and setup() then takes the activity
        // through create to resume in one call.
        UserPrefs.INSTANCE.setZodiac(sign);
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private static HoroscopeFragment horoscope(MainActivity main) {
        // Searches only the activity's top-level fragments; the AssertionError makes a missing tab
        // a test failure with a readable message instead of a later NullPointerException.
        for (Fragment f : main.getSupportFragmentManager().getFragments())
            if (f instanceof HoroscopeFragment) return (HoroscopeFragment) f;
        throw new AssertionError("no horoscope tab");
    }

    private static View page(MainActivity main, Class<? extends PeriodFragment> type) {
        // Looks only in the horoscope fragment's child manager, so a page not created yet fails
        // with its class's simple name.
        for (Fragment f : horoscope(main).getChildFragmentManager().getFragments())
            if (type.isInstance(f)) return ((PeriodFragment) f).getPageView();
        throw new AssertionError("no page " + type.getSimpleName());
    }

    private static View topic(PredictionActivity prediction, int position) {
        ViewPager pager = prediction.findViewById(ViewIds.prediction_pager);
        // The adapter is cast to FragmentPagerAdapter and the item to PredictionFragment; either
        // cast throws ClassCastException if the pager holds other types.
        Fragment f = ((androidx.fragment.app.FragmentPagerAdapter) pager.getAdapter()).getItem(position);
        return ((PredictionFragment) f).getPageView();
    }

    private static List<String> titles(ViewPager pager) {
        String[] out = new String[pager.getAdapter().getCount()];
        // String.valueOf turns a null title into the text "null" instead of throwing, so a missing
        // title shows up in the list comparison.
        for (int i = 0; i < out.length; i++) out[i] = String.valueOf(pager.getAdapter().getPageTitle(i));
        return Arrays.asList(out);
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static float textSize(View page) {
        // getTextSize returns pixels, which is why callers convert the expected dp values through
        // dp().
        return ((TextView) page.findViewById(R.id.horoscope_general)).getTextSize();
    }

    private static float dp(MainActivity main, float value) {
        // Converts dp to pixels with the activity's display metrics: at density 1.5, 20 dp gives
        // 30 px.
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, main.getResources().getDisplayMetrics());
    }
}
