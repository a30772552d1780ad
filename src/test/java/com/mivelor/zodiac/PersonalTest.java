/*
 * Drives the Personal tab and the screens it opens under Robolectric. Tests play the user's taps
 * and check what the screens show, what the app keeps in its preferences and singletons, and what
 * a stub server stores. Most tests boot the app through the splash into the main screen, then open
 * further screens from the intents the app starts. Every screen goes through the same open helper,
 * which records it for teardown. Server state is read back through fresh repositories or message
 * managers, which load as a new start would rather than from the in-memory caches. Teardown clears
 * the process-wide flags that tests set and destroys the opened screens, newest first.
 */
package com.mivelor.zodiac;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.github.javiersantos.appupdater.AppUpdaterUtils;
import com.mivelor.zodiac.model.Comment;
import com.mivelor.zodiac.model.Feedback;
import com.mivelor.zodiac.model.User;
import com.mivelor.zodiac.model.message.CommentMessage;
import com.mivelor.zodiac.model.message.CommentMessageType;
import com.mivelor.zodiac.model.message.Message;
import com.mivelor.zodiac.model.message.MessageIdentity;
import com.mivelor.zodiac.model.message.PhotoMessage;
import com.mivelor.zodiac.model.message.PhotoMessageType;
import com.mivelor.zodiac.model.trend.Photo;
import com.mivelor.zodiac.model.message.MessageType;
import com.mivelor.zodiac.model.trend.Size;
import com.mivelor.zodiac.view.activity.AboutActivity;
import com.mivelor.zodiac.view.activity.FeedbackActivity;
import com.mivelor.zodiac.view.activity.ImageCropActivity;
import com.mivelor.zodiac.view.activity.MainActivity;
import com.mivelor.zodiac.view.activity.ProfileActivity;
import com.mivelor.zodiac.view.activity.PurchaseActivity;
import com.mivelor.zodiac.view.activity.RatingActivity;
import com.mivelor.zodiac.view.activity.SettingsActivity;
import com.mivelor.zodiac.view.activity.SplashActivity;
import com.mivelor.zodiac.view.activity.article.ArticleActivity;
import com.mivelor.zodiac.view.activity.article.GalleryActivity;
import com.mivelor.zodiac.view.activity.message.MessageDetailActivity;
import com.mivelor.zodiac.view.activity.message.MessageListActivity;
import com.mivelor.zodiac.view.activity.trend.PhotoActivity;
import com.mivelor.zodiac.view.activity.trend.mine.MyPhotosActivity;
import com.pixplicity.easyprefs.library.Prefs;
import com.theartofdev.edmodo.cropper.CropImageView;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import javax.imageio.ImageIO;

import app.analytics.ApiClient;
import app.billing.SubscriptionManager;
import app.billing.UnlockSource;
import app.config.ViewIds;
import app.comment.cache.FeedbackRepository;
import app.comment.cache.MessageManager;
import app.event.NewVersionEvent;
import app.model.AuthorType;
import app.model.ContentType;
import app.model.Gender;
import app.model.TextSize;
import app.model.ZodiacSign;
import app.prefs.AppPrefs;
import app.prefs.RatingPrefs;
import app.prefs.UserPrefs;
import app.profile.UserProfile;
import kotlin.Unit;
import server.ZodiacStubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The Personal tab. */
@RunWith(RobolectricTestRunner.class)
public class PersonalTest {
    /**
     * Every controller opened by startMain and open, in opening order. The teardown walks it
     * backwards, so a screen started from another is destroyed before the one that started it.
     */
    private final List<ActivityController<?>> opened = new ArrayList<>();
    /**
     * Replaced before each test. The feedback tests call it to post support answers as if they
     * were written at the support desk.
     */
    private ZodiacStubServer server;

    @Before
    public void startServer() {
        // A new stub for each test keeps the feedback, messages and users of one test out of the
        // next.
        server = StandIn.server();
    }

    @After
    public void closeScreens() {
        // These three values are process-wide and tests set them directly. Without clearing them,
        // a newer version, a store version or paid access would carry into the next test.
        ZodiacApp.Companion.setNewerVersion(null);
        AppUpdaterUtils.Stub.setStoreVersion(null);
        SubscriptionManager.unlimitedAccess = false;
        // Walks from the last index down to 0, so the most recently opened screen is torn down
        // first.
        for (int i = opened.size() - 1; i >= 0; i--) {
            try {
                // A screen that the test or the app has already finished or destroyed throws on
                // these transitions, hence the catch around each one.
                opened.get(i).pause().stop().destroy();
            } catch (RuntimeException ignored) {
                // already finished or destroyed by the app
            }
        }
    }

    // ---- Personal tab (hub) ------------------------------------------------------------------

    @Test
    public void thePersonalTabShowsTheProfileAndItsCompletenessAndOpensItsRows() throws Exception {
        // A fresh profile shows the default name and 30% completeness, and while unpaid the VIP
        // row leads to purchase. The test then changes stored state and resumes the main screen so
        // the tab reads it again. With name and gender stored the completeness reads 60%, so those
        // two together add 30 points. Once the birthday is stored as well, the progress badge is
        // hidden.
        ActivityController<MainActivity> main = startMain();
        View tab = openPersonalTab(main.get());

        assertEquals("User # " + UserProfile.INSTANCE.getDefaultName(), text(tab, R.id.personal_name));
        assertEquals("30%", text(tab, R.id.personal_profile_progress_text));
        // No newer version has been set yet, so the badge starts hidden.
        assertFalse(tab.findViewById(R.id.personal_newer_version_badge).isShown());
        // Unpaid (billing level): the VIP row leads to the purchase screen.
        tab.findViewById(R.id.personal_vip).performClick();
        Intent purchase = StandIn.nextStarted();
        assertEquals(PurchaseActivity.class.getName(), purchase.getComponent().getClassName());
        // The purchase screen is told where it was opened from through this extra.
        assertEquals(UnlockSource.PROFILE, purchase.getSerializableExtra("enter_from"));

        // What the profile screen stores, seen when the tab comes back.
        UserProfile.INSTANCE.saveUserName("Luna Star");
        UserProfile.INSTANCE.setGender(Gender.FEMALE);
        // Pausing and resuming is what makes the tab read the profile again. The tab's view object
        // stays the same, so the earlier reference still works.
        main.pause().resume();
        assertEquals("Luna Star", text(tab, R.id.personal_name));
        assertEquals("60%", text(tab, R.id.personal_profile_progress_text));
        UserProfile.INSTANCE.setBirthday(date(1990, Calendar.MARCH, 5));
        // The state the code sets after a verified purchase: the VIP row goes.
        SubscriptionManager.unlimitedAccess = true;
        main.pause().resume();
        assertFalse(tab.findViewById(R.id.personal_profile_progress_badge).isShown());
        assertFalse(tab.findViewById(R.id.personal_vip).isShown());

        // The store's update check found a newer version (AppHelper.checkForAppUpdate sets this and posts the event).
        ZodiacApp.Companion.setNewerVersion("9.9.9");
        // The newer version must be set before the event is posted, because the event itself
        // carries no version.
        EventBus.getDefault().post(new NewVersionEvent());
        assertTrue(tab.findViewById(R.id.personal_newer_version_badge).isShown());

        // Parallel arrays: the row at index i must start the screen at the same index. This is
        // checked on the next started intent after each click.
        int[] rows = {R.id.personal_profile, R.id.personal_settings, R.id.personal_photos, R.id.personal_feedback, R.id.personal_about};
        Class<?>[] screens = {ProfileActivity.class, SettingsActivity.class, MyPhotosActivity.class, FeedbackActivity.class, AboutActivity.class};
        for (int i = 0; i < rows.length; i++) {
            tab.findViewById(rows[i]).performClick();
            assertEquals(screens[i].getName(), StandIn.nextStarted().getComponent().getClassName());
        }
    }

    // ---- Edit profile ------------------------------------------------------------------------

    @Test
    public void theProfileScreenKeepsNameGenderAndBirthdayAndTheNextStartUploadsThem() throws Exception {
        // The username warning's caller opens the screen with enter_mode, which starts the name edit.
        ProfileActivity profile = this.<ProfileActivity>open(new Intent(RuntimeEnvironment.getApplication(), ProfileActivity.class)
                .putExtra("enter_mode", "EDIT")).get();
        // Opened with enter_mode EDIT, the screen shows the name field by itself, so the test
        // waits for the field instead of clicking the name row.
        EditText name = profile.findViewById(ViewIds.profile_name_edit);
        assertTrue(StandIn.waitFor(name::isShown, 2000));
        // A name of only spaces is not saved, and the shown name stays empty.
        name.setText("   ");
        name.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertFalse(UserProfile.INSTANCE.hasUserName());
        assertEquals("", text(profile, ViewIds.profile_name_text));

        // Clicking the row opens the editor again. The spaces around the name are trimmed before
        // it is kept and shown.
        profile.findViewById(ViewIds.profile_name).performClick();
        name.setText("  Luna Star ");
        name.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals("Luna Star", text(profile, ViewIds.profile_name_text));

        profile.findViewById(ViewIds.profile_gender).performClick();
        // Saving the custom option without typing a value shows a toast and leaves the gender
        // UNKNOWN.
        profile.findViewById(ViewIds.profile_radio_custom).performClick();
        profile.findViewById(ViewIds.profile_gender_dialog_save).performClick();
        assertEquals(profile.getString(R.string.toast_gender_must_not_empty), ShadowToast.getTextOfLatestToast());
        assertEquals(Gender.UNKNOWN, UserProfile.INSTANCE.getGender(UserProfile.BirthdayScope.DISPLAY));
        // The female choice needs no save click here. The test waits for the shown text to become
        // Female.
        profile.findViewById(ViewIds.profile_radio_female).performClick();
        assertTrue(StandIn.waitFor(() -> text(profile, ViewIds.profile_gender_text).equals("Female"), 2000));

        profile.findViewById(ViewIds.profile_birthday).performClick();
        Dialog birthday = ShadowDialog.getLatestDialog();
        assertTrue(StandIn.waitFor(() -> birthday.findViewById(R.id.date_picker_year) != null, 2000));
        // Each value is chosen by the label its picker displays, through pick. The month picker
        // shows short month names.
        pick(birthday.findViewById(R.id.date_picker_year), "1990");
        pick(birthday.findViewById(R.id.date_picker_month), "Mar");
        pick(birthday.findViewById(R.id.date_picker_day), "5");
        // The dialog's save button is found by its text inside the dialog window, since it has no
        // id used here.
        clickText(birthday.getWindow().getDecorView(), profile.getString(R.string.dialog_save));
        // Name, gender and birthday are now all set, so the profile counts as complete and its
        // hint is hidden.
        assertEquals("Mar/5/1990", text(profile, ViewIds.profile_birthday_text));
        assertFalse(profile.findViewById(ViewIds.profile_complete_hint).isShown());
        assertTrue(UserProfile.INSTANCE.isProfileComplete());

        // The next start uploads the profile through ProfileUploader; the server's copy comes back with feedback.
        startMain();
        // A user id appearing marks that the start has registered with the server. The server's
        // copy is then read through serverUser, which sends one more feedback entry to get it
        // back.
        assertTrue(StandIn.waitFor(() -> UserProfile.INSTANCE.getUserId() != null, 10000));
        User kept = serverUser();
        assertEquals("Luna Star", kept.getName());
        assertEquals(Gender.FEMALE, kept.getGender());
    }

    /**
     * Checks the birthday dialog opened on a stored date of 14 February 1990. Because 1990 is not
     * a leap year, the day picker offers 28 days. Choosing the last day and saving keeps the date
     * in February rather than rolling into March.
     */
    @Test
    public void aStoredFebruaryBirthdayOffersTwelveMonthsAndTwentyEightDaysAndItsLastDayStaysInFebruary() throws Exception {
        UserProfile.INSTANCE.setBirthday(date(1990, Calendar.FEBRUARY, 14));
        ProfileActivity profile = this.<ProfileActivity>open(new Intent(RuntimeEnvironment.getApplication(), ProfileActivity.class)).get();
        profile.findViewById(ViewIds.profile_birthday).performClick();
        Dialog birthday = ShadowDialog.getLatestDialog();
        assertTrue(StandIn.waitFor(() -> birthday.findViewById(R.id.date_picker_year) != null, 2000));
        NumberPicker month = birthday.findViewById(R.id.date_picker_month), day = birthday.findViewById(R.id.date_picker_day);
        // The picker's value is an index into its displayed labels, so the label at that index
        // names the selected month.
        assertEquals("Feb", month.getDisplayedValues()[month.getValue()]);
        assertEquals(12, month.getMaxValue()); // "--" and the twelve months
        assertEquals(28, day.getMaxValue());

        // Sets the day to the picker's maximum, 28 here, before saving.
        day.setValue(day.getMaxValue());
        clickText(birthday.getWindow().getDecorView(), profile.getString(R.string.dialog_save));
        assertEquals("Feb/28/1990", text(profile, ViewIds.profile_birthday_text));
    }

    // ---- Crop avatar -------------------------------------------------------------------------

    @Test
    public void aPickedImageIsCroppedSavedAsTheAvatarAndUploaded() throws Exception {
        // The avatar upload needs a registered user, so the test boots the app and waits for a
        // user id before opening the profile.
        startMain();
        assertTrue(StandIn.waitFor(() -> UserProfile.INSTANCE.getUserId() != null, 10000));
        ProfileActivity profile = this.<ProfileActivity>open(new Intent(RuntimeEnvironment.getApplication(), ProfileActivity.class)).get();

        profile.findViewById(ViewIds.profile_avatar_layout).performClick();
        // A cancelled picker result must start nothing further; no crop screen follows.
        Intent cancelled = StandIn.nextStarted();
        shadowOf(profile).receiveResult(cancelled, Activity.RESULT_CANCELED, null);
        assertNull(StandIn.nextStarted());

        // pickAvatar answers the picker with a 640 by 480 PNG and opens the crop screen that the
        // profile starts.
        ImageCropActivity crop = pickAvatar(profile, png("beach.png", 640, 480));
        CropImageView widget = crop.findViewById(ViewIds.image_crop_widget);
        assertTrue(StandIn.waitFor(() -> widget.getCropRect() != null, 5000));
        // The crop rectangle starts as the whole image.
        assertEquals(new Rect(0, 0, 640, 480), widget.getCropRect());
        // The rectangle from (100,40) to (400,240) is 300 wide and 200 high. The saved file has
        // exactly those bounds, so a crop of this size is kept without scaling.
        widget.setCropRect(new Rect(100, 40, 400, 240));
        crop.findViewById(ViewIds.image_crop_save).performClick();
        // Saving closes the crop screen.
        assertTrue(crop.isFinishing());

        BitmapFactory.Options saved = new BitmapFactory.Options();
        // inJustDecodeBounds reads only the width and height of the saved file without decoding
        // its pixels.
        saved.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(UserProfile.INSTANCE.getCustomAvatarFile().getPath(), saved);
        assertEquals(300, saved.outWidth);
        assertEquals(200, saved.outHeight);
        assertEquals(UserProfile.AvatarType.CUSTOM, UserProfile.INSTANCE.getAvatarType());
        // Stored in Firebase Storage, then sent to /user/avatar through ProfileUploader.
        assertTrue(StandIn.waitFor(() -> UserProfile.INSTANCE.getUserAvatar() != null, 10000));
        String url = UserProfile.INSTANCE.getUserAvatar();
        // The avatar is kept as a storage URL, not a local file path.
        assertTrue(url, url.startsWith("gs://"));
        // The URL is captured before the wait, and the server's user must end up holding the same
        // value. Each try of serverUser sends another feedback entry.
        assertTrue(StandIn.waitFor(() -> url.equals(serverUser().getAvatar()), 10000));
    }

    /**
     * A crop screen opened on a file that holds text must refuse to save. It shows a toast, stays
     * open, sets no avatar type and writes no avatar file.
     */
    @Test
    public void aPickedFileThatIsNoImageIsNotSaved() throws Exception {
        // As on a device, bytes that are no image decode to nothing.
        ShadowBitmapFactory.setAllowInvalidImageData(false);
        Uri notes = file("notes.jpg", "not an image".getBytes());
        ImageCropActivity crop = this.<ImageCropActivity>open(new Intent(RuntimeEnvironment.getApplication(), ImageCropActivity.class)
                .putExtra("arg_image_uri", notes)).get();
        // Waits for a log line under the crop widget's tag before pressing save, so the widget's
        // attempt to load the file has run.
        assertTrue(StandIn.waitFor(() -> !ShadowLog.getLogsForTag("CropImageView").isEmpty(), 5000));

        crop.findViewById(ViewIds.image_crop_save).performClick();
        assertEquals(crop.getString(R.string.saving_image_failed), ShadowToast.getTextOfLatestToast());
        assertFalse(crop.isFinishing());
        assertEquals(UserProfile.AvatarType.NONE, UserProfile.INSTANCE.getAvatarType());
        assertFalse(UserProfile.INSTANCE.getCustomAvatarFile().exists());
    }

    /**
     * A whole 640 by 480 crop is saved at 320 by 240. Both sides are halved, so the 4:3 shape is
     * kept. The 300 by 200 crop in the avatar test, by contrast, was saved at its own size.
     */
    @Test
    public void aCropWiderThanTheAvatarIsScaledDownKeepingItsShape() throws Exception {
        ImageCropActivity crop = this.<ImageCropActivity>open(new Intent(RuntimeEnvironment.getApplication(), ImageCropActivity.class)
                .putExtra("arg_image_uri", png("wide.png", 640, 480))).get();
        CropImageView widget = crop.findViewById(ViewIds.image_crop_widget);
        // Save is pressed only after the widget has set its crop rectangle from the loaded image.
        assertTrue(StandIn.waitFor(() -> widget.getCropRect() != null, 5000));
        crop.findViewById(ViewIds.image_crop_save).performClick();

        BitmapFactory.Options saved = new BitmapFactory.Options();
        saved.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(UserProfile.INSTANCE.getCustomAvatarFile().getPath(), saved);
        assertEquals(320, saved.outWidth);
        assertEquals(240, saved.outHeight);
    }

    // ---- Settings ----------------------------------------------------------------------------

    @Test
    public void settingsSetTheFontSizeAndThePushSwitchesAndKeepThem() throws Exception {
        // The same intent is used for both openings, so the second screen shows only what was
        // stored.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SettingsActivity.class);
        ActivityController<SettingsActivity> first = open(intent);
        SettingsActivity settings = first.get();
        // The normal size shows the demo text at 16. The checks below show large at 20 and extra
        // large at 24.
        assertEquals(16f, demoSize(settings), 0.01f);

        settings.findViewById(ViewIds.font_setting_large_text).performClick();
        assertEquals(TextSize.LARGE, UserPrefs.INSTANCE.fontSize());
        assertEquals(20f, demoSize(settings), 0.01f);
        // Two increases from LARGE stop at XLARGE, so the size does not step past the largest
        // setting.
        settings.findViewById(ViewIds.font_setting_increase).performClick();
        settings.findViewById(ViewIds.font_setting_increase).performClick();
        assertEquals(TextSize.XLARGE, UserPrefs.INSTANCE.fontSize());
        assertEquals(24f, demoSize(settings), 0.01f);
        // Three decreases from XLARGE end at NORMAL: two steps reach it and the third changes
        // nothing.
        for (int i = 0; i < 3; i++) settings.findViewById(ViewIds.font_setting_decrease).performClick();
        assertEquals(TextSize.NORMAL, UserPrefs.INSTANCE.fontSize());
        // The dot sets XLARGE directly. The result is checked only after the screen is reopened.
        settings.findViewById(ViewIds.font_setting_xlarge_dot).performClick();

        int[] switches = {ViewIds.setting_horoscope_switch, ViewIds.setting_article_switch, ViewIds.setting_poll_switch,
                ViewIds.setting_comment_reply_switch, ViewIds.setting_comment_like_switch, ViewIds.setting_photo_comment_switch,
                ViewIds.setting_photo_like_switch, ViewIds.setting_feedback_switch};
        // Every switch starts checked, and one click turns each one off.
        for (int id : switches) {
            assertTrue(((SwitchCompat) settings.findViewById(id)).isChecked());
            settings.findViewById(id).performClick();
        }
        // A second click turns the poll switch back on, so it alone ends on.
        settings.findViewById(ViewIds.setting_poll_switch).performClick();
        assertFalse(UserPrefs.INSTANCE.isHoroscopePushEnabled());
        assertFalse(UserPrefs.INSTANCE.isCommentReplyPushEnabled());
        assertFalse(UserPrefs.INSTANCE.isPhotoLikePushEnabled());
        assertTrue(UserPrefs.INSTANCE.isPollPushEnabled());
        // Destroyed here before reopening. closeScreens later finds this screen already destroyed
        // and ignores the error.
        first.pause().stop().destroy();

        SettingsActivity again = this.<SettingsActivity>open(intent).get();
        for (int id : switches) {
            // After reopening, each switch shows its stored state: only the poll switch is on.
            assertEquals(id == ViewIds.setting_poll_switch, ((SwitchCompat) again.findViewById(id)).isChecked());
        }
        assertEquals(24f, demoSize(again), 0.01f);
        assertEquals(TextSize.XLARGE, UserPrefs.INSTANCE.fontSize());
    }

    // ---- Feedback chat with support ----------------------------------------------------------

    @Test
    public void theFeedbackChatSendsMessagesAndShowsTheNewerRepliesMarkedRead() throws Exception {
        // The chat opens with two hint entries. Two sent messages bring it to four, and the
        // support reply brought in by the poll makes five; the sent messages and the reply are
        // checked from index 2 on. A message of only spaces is refused with a toast and not added.
        ActivityController<MainActivity> main = startMain();
        View tab = openPersonalTab(main.get());
        tab.findViewById(R.id.personal_feedback).performClick();
        FeedbackActivity chat = this.<FeedbackActivity>open(StandIn.nextStarted()).get();
        // The chat's content is checked only after the feedback repository's loader reports that
        // it has loaded.
        assertTrue(StandIn.waitFor(() -> ZodiacApp.Companion.getApiClient().getFeedback().getLoader().getLoaded(), 10000));
        assertEquals(Arrays.asList(chat.getString(R.string.label_feedback_hint_1), chat.getString(R.string.label_feedback_hint_2)), chatTexts(chat));

        write(chat, "   ");
        assertEquals(chat.getString(R.string.toast_empty_suggestion), ShadowToast.getTextOfLatestToast());
        for (String text : new String[]{"The weekly page is great", "Please add a dark mode"}) {
            // Each send is confirmed by the adapter growing by one from its count just before that
            // send.
            int before = chat.getAdapter().getItemCount();
            write(chat, text);
            assertTrue(StandIn.waitFor(() -> chat.getAdapter().getItemCount() == before + 1, 10000));
        }
        // Support answers at its desk; the minute poll brings the newer entries (MainActivity starts it once per process).
        server.answerFeedback(UserProfile.INSTANCE.getDeviceId(), "A dark mode is on its way");
        // Refreshes the updater by hand instead of waiting a minute for the poll.
        ZodiacApp.Companion.getApiClient().getFeedback().getUpdater().refresh();
        assertTrue(StandIn.waitFor(() -> chat.getAdapter().getItemCount() == 5, 10000));
        assertEquals(Arrays.asList("The weekly page is great", "Please add a dark mode", "A dark mode is on its way"),
                chatTexts(chat).subList(2, 5));
        // Index 4 holds the reply, so its source must be SYSTEM rather than the user.
        assertEquals(AuthorType.SYSTEM, chat.getAdapter().items.get(4).getSource());
        // The reply shown was marked read on the server.
        assertTrue(StandIn.waitFor(() -> Arrays.stream(reloadFeedback()).allMatch(Feedback::getRead), 10000));
        // The server keeps three entries: the two sent and the reply. The hints are not server
        // entries.
        assertEquals(3, reloadFeedback().length);
    }

    @Test
    public void unreadSupportRepliesShowAsABadgeUntilTheChatIsOpened() throws Exception {
        // Two messages are sent and each is answered, leaving two unread replies that the tab
        // shows as 2. Opening the chat loads the two hints plus four entries, six items in all.
        // The badge then goes away and every entry ends up read on the server.
        ActivityController<MainActivity> main = startMain();
        View tab = openPersonalTab(main.get());
        // Sent as the rating screen sends its text; support answers each at its desk.
        for (String text : new String[]{"Love the tarot", "Where is my horoscope?"}) {
            // sendFeedback goes through the repository without opening the chat, so nothing marks
            // the replies read yet.
            sendFeedback(text);
            server.answerFeedback(UserProfile.INSTANCE.getDeviceId(), "Thanks: " + text);
        }
        // The minute poll asks for the unread count.
        ZodiacApp.Companion.getApiClient().getFeedback().getUpdater().refresh();
        assertTrue(StandIn.waitFor(() -> tab.findViewById(R.id.personal_feedback_badge).isShown(), 10000));
        assertEquals("2", text(tab, R.id.personal_feedback_count));

        tab.findViewById(R.id.personal_feedback).performClick();
        FeedbackActivity chat = this.<FeedbackActivity>open(StandIn.nextStarted()).get();
        assertTrue(StandIn.waitFor(() -> chat.getAdapter().getItemCount() == 6, 10000));
        assertTrue(StandIn.waitFor(() -> !tab.findViewById(R.id.personal_feedback_badge).isShown(), 5000));
        assertTrue(StandIn.waitFor(() -> Arrays.stream(reloadFeedback()).allMatch(Feedback::getRead), 10000));
    }

    @Test
    public void aReplyThatArrivesAfterTheChatIsLeftCountsOnceOnTheBadge() throws Exception {
        // A reply that arrives after the chat has been destroyed must count as one unread on the
        // tab, not more.
        ActivityController<MainActivity> main = startMain();
        View tab = openPersonalTab(main.get());
        tab.findViewById(R.id.personal_feedback).performClick();
        ActivityController<FeedbackActivity> chat = open(StandIn.nextStarted());
        FeedbackRepository scores = ZodiacApp.Companion.getApiClient().getFeedback();
        assertTrue(StandIn.waitFor(() -> scores.getLoader().getLoaded(), 10000));
        // The condition never holds, so the wait runs its full time and works as a pause. Its
        // result is ignored.
        StandIn.waitFor(() -> false, 1200); // replies shown unread are marked read a second later
        int before = chat.get().getAdapter().getItemCount();
        write(chat.get(), "Is the weekly page new on Mondays?");
        assertTrue(StandIn.waitFor(() -> chat.get().getAdapter().getItemCount() == before + 1, 10000));
        // The chat is destroyed before the answer is posted, so no open chat can mark the reply
        // read.
        chat.pause().stop().destroy();
        server.answerFeedback(UserProfile.INSTANCE.getDeviceId(), "Yes, every Monday");

        // The minute poll brings the reply as a newer entry, and the unread count of one.
        scores.getUpdater().refresh();
        assertTrue(StandIn.waitFor(() -> tab.findViewById(R.id.personal_feedback_badge).isShown(), 10000));
        // The inverted wait fails the test if, within two seconds, the count ever reads anything
        // but 1. A reply counted twice would show 2.
        assertFalse(StandIn.waitFor(() -> !"1".equals(text(tab, R.id.personal_feedback_count)), 2000));
    }

    @Test
    public void afterARestartInTheSameProcessTheChatLoadsItsMessagesAgain() throws Exception {
        startMain();
        Intent open = new Intent(RuntimeEnvironment.getApplication(), FeedbackActivity.class);
        ActivityController<FeedbackActivity> first = open(open);
        // The chat is used only after the repository's loader reports loaded, so the written
        // message joins a loaded list.
        assertTrue(StandIn.waitFor(() -> ZodiacApp.Companion.getApiClient().getFeedback().getLoader().getLoaded(), 10000));
        write(first.get(), "Before the restart");
        assertTrue(StandIn.waitFor(() -> chatTexts(first.get()).contains("Before the restart"), 10000));
        // Destroyed before the caches are cleared, so the second chat is a new screen.
        first.pause().stop().destroy();

        // What the splash does when the app restarts after an hour away with the process still alive.
        ZodiacApp.Companion.getApiClient().clearCaches();
        FeedbackActivity chat = this.<FeedbackActivity>open(open).get();
        assertTrue(StandIn.waitFor(() -> chatTexts(chat).contains("Before the restart"), 10000));
    }

    // ---- Messages inbox (replies/likes on my comments and photos) ----------------------------

    @Test
    @Config(qualifiers = "h1600dp")
    public void theInboxListsRepliesAndLikesOnMyCommentsAndPhotoAndMarksThemAllRead() throws Exception {
        // The qualifier gives a screen 1600dp tall, so the recycler lays out all five rows at
        // once; visibleText and the holder at position 2 rely on that. After the poll the tab
        // badge shows five. Opening one message drops the badge to four, and the header button
        // marks everything read, which is then checked on the server.
        ActivityController<MainActivity> main = startMain();
        View tab = openPersonalTab(main.get());
        receiveMessages();
        // The minute poll brings the new messages.
        ZodiacApp.Companion.getApiClient().getMessages().getUpdater().refresh();
        assertTrue(StandIn.waitFor(() -> tab.findViewById(R.id.personal_message_badge_icon).isShown(), 10000));
        // Five messages: two replies, a comment on the photo and two likes.
        assertEquals("5", text(tab, R.id.personal_message_badge_text));

        tab.findViewById(R.id.personal_message_icon).performClick();
        MessageListActivity inbox = this.<MessageListActivity>open(StandIn.nextStarted()).get();
        RecyclerView rows = inbox.findViewById(ViewIds.message_recycler);
        assertTrue(StandIn.waitFor(() -> rows.getChildCount() >= 5, 5000));
        String shown = StandIn.visibleText(rows);
        // Newest first: the two likes were posted last, so they lead, followed by the photo
        // comment and then the two replies in reverse order of posting. Likes show the placeholder
        // sender name rather than the liker's saved name.
        String[] inOrder = {"Someone", inbox.getString(R.string.label_liked_your_photo),
                "Someone", inbox.getString(R.string.label_liked_your_comment),
                "Orion", inbox.getString(R.string.label_commented_on_your_photo), "Nice shot",
                "Orion", inbox.getString(R.string.label_replied_to_your_comment), "Mine too",
                "Orion", inbox.getString(R.string.label_replied_to_your_comment), "So true"};
        // Each part is searched from where the previous one was found, so the check proves the
        // order and not just that each part is present.
        int at = 0;
        for (String part : inOrder) {
            at = shown.indexOf(part, at);
            assertTrue(part + " in " + shown, at >= 0);
        }

        // Opening one marks it read: the badge counts one less.
        rows.findViewHolderForAdapterPosition(2).itemView.findViewById(R.id.holder_container).performClick();
        Intent detail = StandIn.nextStarted();
        assertEquals(MessageDetailActivity.class.getName(), detail.getComponent().getClassName());
        Message third = ZodiacApp.Companion.getApiClient().getMessages().getMessageCache().getMessages()[2];
        assertEquals(third.identity().getId(), detail.getIntExtra("message_id", 0));
        assertEquals(MessageType.PHOTO, detail.getSerializableExtra("message_type"));
        // The click alone marks the message read and drops the badge from 5 to 4.
        assertTrue(third.read());
        assertEquals("4", text(tab, R.id.personal_message_badge_text));

        // The header's right button marks every message read, which hides the tab badge.
        inbox.findViewById(ViewIds.header_right_button).performClick();
        assertEquals(inbox.getString(R.string.toast_all_message_read), ShadowToast.getTextOfLatestToast());
        assertFalse(tab.findViewById(R.id.personal_message_badge_icon).isShown());
        // Kept on the server: a new start loads them read.
        assertTrue(StandIn.waitFor(() -> Arrays.stream(reloadMessages()).allMatch(Message::read), 10000));
    }

    // ---- Message detail ----------------------------------------------------------------------

    @Test
    public void aMessageDetailShowsTheReplyAndOpensItsSource() throws Exception {
        // For each kind of message, checks the fields the detail screen fills and the screen and
        // key that its source card opens. The kinds covered are replies to comments on an article
        // and on a gallery post, a comment on my photo, and likes of my comment and of my photo.
        // An id that is not in the cache shows a toast and closes the screen.
        startMain();
        receiveMessages();
        // The minute poll brings the new messages.
        ZodiacApp.Companion.getApiClient().getMessages().getUpdater().refresh();
        // Waits for all five messages in the cache so that messageWith and likeOf can find them.
        assertTrue(StandIn.waitFor(() -> ZodiacApp.Companion.getApiClient().getMessages().getCache().size() == 5, 10000));

        MessageDetailActivity gallery = openDetail(messageWith("Mine too"));
        assertEquals("Orion", text(gallery, ViewIds.message_from_name));
        assertEquals(gallery.getString(R.string.label_replied_to_your_comment), text(gallery, ViewIds.message_action));
        assertEquals("Mine too", text(gallery, ViewIds.message_content));
        // The origin line shows my comment, the one being replied to.
        assertEquals("The Leo cat!", text(gallery, ViewIds.message_origin_content));
        assertEquals("Gallery: the twelve signs as cats", text(gallery, ViewIds.message_source_title));
        assertTrue(StandIn.waitFor(() -> gallery.findViewById(ViewIds.message_gallery_layout).isShown(), 5000));
        assertSource(gallery, GalleryActivity.class, "post_key", "POST_ENTITY_1004");

        MessageDetailActivity article = openDetail(messageWith("So true"));
        assertEquals("Capricorns rock", text(article, ViewIds.message_origin_content));
        assertEquals("Five habits of every calm Capricorn", text(article, ViewIds.message_source_title));
        assertSource(article, ArticleActivity.class, "post_key", "POST_ENTITY_1001");

        MessageDetailActivity photo = openDetail(messageWith("Nice shot"));
        assertEquals(photo.getString(R.string.label_commented_on_your_photo), text(photo, ViewIds.message_action));
        assertEquals("Show your sunset", text(photo, ViewIds.message_source_title));
        // myPhotoKey was set by receiveMessages when the photo was posted.
        assertSource(photo, PhotoActivity.class, "photo_key", myPhotoKey);

        // A like shows what was liked: my comment with its article, my photo with its trend.
        MessageDetailActivity commentLike = openDetail(likeOf(MessageType.COMMENT));
        // A comment like hides the action line and shows my liked comment as the content. A photo
        // like, below, shows its own action label.
        assertFalse(commentLike.findViewById(ViewIds.message_action).isShown());
        assertEquals("Capricorns rock", text(commentLike, ViewIds.message_content));
        assertEquals("Five habits of every calm Capricorn", text(commentLike, ViewIds.message_source_title));
        MessageDetailActivity photoLike = openDetail(likeOf(MessageType.PHOTO));
        assertEquals(photoLike.getString(R.string.label_liked_your_photo), text(photoLike, ViewIds.message_action));
        assertEquals("Show your sunset", text(photoLike, ViewIds.message_source_title));

        // Uses an id that none of the posted messages has. The screen cannot load it, so it shows
        // a toast and finishes.
        MessageDetailActivity unknown = openDetail(new MessageIdentity(987654, MessageType.COMMENT));
        assertEquals(unknown.getString(R.string.toast_fail_to_load), ShadowToast.getTextOfLatestToast());
        assertTrue(unknown.isFinishing());
    }

    // ---- Rate the app ------------------------------------------------------------------------

    @Test
    public void theSecondShareAsksForARatingAndFewerStarsSendTheirText() throws Exception {
        ActivityController<MainActivity> main = startMain();
        View tab = openPersonalTab(main.get());
        // 80 for a new install, 3 more for the first open today; each share adds 10 and 100 asks.
        assertEquals(83, RatingPrefs.instance.getRatingWill());
        // The first share takes the will from 83 to 93, still below 100, so returning from the
        // share starts nothing.
        tab.findViewById(R.id.personal_share).performClick();
        shadowOf(main.get()).receiveResult(StandIn.nextStarted(), Activity.RESULT_OK, null);
        assertNull(StandIn.nextStarted());
        // The second share makes 103, and returning from it starts the rating screen.
        tab.findViewById(R.id.personal_share).performClick();
        shadowOf(main.get()).receiveResult(StandIn.nextStarted(), Activity.RESULT_OK, null);
        Intent prompt = StandIn.nextStarted();
        assertEquals(RatingActivity.class.getName(), prompt.getComponent().getClassName());

        // No text: the screen closes and nothing is sent.
        RatingActivity rating = this.<RatingActivity>open(prompt).get();
        // Two stars and submit reveal the text field. Submitting it empty only closes the screen,
        // which the single server entry at the end confirms.
        rateBelowFive(rating, 2);
        rating.findViewById(R.id.rating_submit).performClick();
        assertTrue(rating.isFinishing());

        RatingActivity again = this.<RatingActivity>open(prompt).get();
        // Four stars are tapped first and then three; the later tap wins, so the kept score is 3.
        again.findViewById(R.id.rating_star_4).performClick();
        rateBelowFive(again, 3);
        ((EditText) again.findViewById(R.id.rating_input)).setText("More tarot please");
        again.findViewById(R.id.rating_submit).performClick();
        // Waits for the screen to finish, because the text goes to the server before it closes.
        assertTrue(StandIn.waitFor(again::isFinishing, 10000));
        assertEquals("Thanks for your suggestion!", ShadowToast.getTextOfLatestToast());
        assertEquals(3, RatingPrefs.instance.getRatingScore());
        Feedback[] kept = reloadFeedback();
        // Only the text from the second visit reached the server.
        assertEquals(1, kept.length);
        assertEquals("More tarot please", kept[0].getContent());
    }

    @Test
    public void fiveStarsOpenTheStoreAndAQuickReturnCountsAsGivingUp() throws Exception {
        // Submitting without a star only shows a toast. Five stars store a score of 5 and open the
        // store page. A cancelled result from the store counts one give-up, resets the score to 0
        // and closes the screen.
        RatingActivity rating = this.<RatingActivity>open(new Intent(RuntimeEnvironment.getApplication(), RatingActivity.class)).get();
        rating.findViewById(R.id.rating_submit).performClick();
        assertEquals(rating.getString(R.string.toast_rating_click_star_first), ShadowToast.getTextOfLatestToast());

        rating.findViewById(R.id.rating_star_5).performClick();
        assertEquals(5, RatingPrefs.instance.getRatingScore());
        Intent[] store = new Intent[1];
        // The store intent is taken inside the wait's condition because it may come after the tap.
        // The one-element array carries it out of the lambda.
        assertTrue(StandIn.waitFor(() -> (store[0] = StandIn.nextStarted()) != null, 2000));
        assertEquals(Intent.ACTION_VIEW, store[0].getAction());
        assertEquals("market://details?id=com.mivelor.zodiac", store[0].getDataString());

        shadowOf(rating).receiveResult(store[0], Activity.RESULT_CANCELED, null);
        assertEquals(1, RatingPrefs.instance.getRatingGiveup());
        assertEquals(0, RatingPrefs.instance.getRatingScore());
        assertTrue(rating.isFinishing());
    }

    // ---- Share the app / open FB page --------------------------------------------------------

    @Test
    public void sharingSendsTheStoreLinkAndTheFacebookRowOpensThePage() throws Exception {
        // Each share starts a chooser around a plain-text send of the app name and store link, and
        // raises the rating will by 10. The Facebook row is hidden until its app is installed. It
        // then opens the fb: page link, and when no activity can take that link it opens the web
        // page instead.
        ActivityController<MainActivity> main = startMain();
        View tab = openPersonalTab(main.get());
        int will = RatingPrefs.instance.getRatingWill();
        for (int i = 1; i <= 2; i++) {
            tab.findViewById(R.id.personal_share).performClick();
            Intent chooser = StandIn.nextStarted();
            assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
            Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
            assertEquals(Intent.ACTION_SEND, send.getAction());
            assertEquals("text/plain", send.getType());
            assertEquals("Zodiac\n\nhttps://play.google.com/store/apps/details?id=com.mivelor.zodiac&referrer=share",
                    send.getStringExtra(Intent.EXTRA_TEXT));
            // After share i the will equals its starting value plus 10 times i, for example +10
            // and then +20.
            assertEquals(will + 10 * i, RatingPrefs.instance.getRatingWill());
        }

        assertFalse(tab.findViewById(R.id.personal_facebook).isShown());
        PackageInfo facebook = new PackageInfo();
        facebook.packageName = "com.facebook.katana";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(facebook);
        // Resuming lets the tab check again for the installed app, which shows the row.
        main.pause().resume();
        assertTrue(tab.findViewById(R.id.personal_facebook).isShown());
        tab.findViewById(R.id.personal_facebook).performClick();
        Intent page = StandIn.nextStarted();
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        assertEquals("fb://page/123456789012345", page.getDataString());

        // An app that cannot take the fb: link: the page opens on the web.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        // With checkActivities on, starting an intent that no activity resolves throws. Only the
        // web intent registered below can start, and the row falls back to it.
        Intent web = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.facebook.com/123456789012345"));
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "com.example.browser";
        browser.activityInfo.name = "Browser";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(web, browser);
        tab.findViewById(R.id.personal_facebook).performClick();
        assertEquals(web.getDataString(), StandIn.nextStarted().getDataString());
    }

    // ---- About -------------------------------------------------------------------------------

    @Test
    public void aboutShowsTheVersionAndLinksToANewerOne() throws Exception {
        // Opened before startMain, so no newer version is known yet and that section stays hidden.
        ActivityController<AboutActivity> screen = open(new Intent(RuntimeEnvironment.getApplication(), AboutActivity.class));
        AboutActivity about = screen.get();
        assertEquals("Version 1.6.3", text(about, ViewIds.about_version));
        assertFalse(about.findViewById(ViewIds.about_newer_version_layout).isShown());
        about.findViewById(ViewIds.about_privacy).performClick();
        // The privacy row opens the policy page.
        assertEquals("https://policy-site.example/privacy/policy", StandIn.nextStarted().getDataString());

        // The store has a newer version (the test's own call to the updater stand-in); the main
        // screen's update check finds it.
        AppUpdaterUtils.Stub.setStoreVersion("1.7.0");
        // startMain runs the main screen's update check, which finds the store version and records
        // it as the newer version.
        startMain();
        assertTrue(StandIn.waitFor(() -> "1.7.0".equals(ZodiacApp.Companion.getNewerVersion()), 10000));
        // The about screen reads the newer version again on resume and shows the link to the
        // store.
        screen.pause().resume();
        assertEquals("Version 1.7.0 is available.", text(about, ViewIds.about_newer_version_text));
        about.findViewById(ViewIds.about_newer_version_button).performClick();
        Intent store = StandIn.nextStarted();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=com.mivelor.zodiac", store.getDataString());
    }

    // ---- steps -------------------------------------------------------------------------------

    /** Taps a star below five and the submit button, which swaps the stars for the text field. */
    private static void rateBelowFive(RatingActivity rating, int stars) {
        // stars must be 1 to 4, because the index is stars - 1 and a 5 would fall outside the
        // array.
        int[] ids = {R.id.rating_star_1, R.id.rating_star_2, R.id.rating_star_3, R.id.rating_star_4};
        rating.findViewById(ids[stars - 1]).performClick();
        // The first submit after a star below five shows the text field instead of sending
        // anything.
        rating.findViewById(R.id.rating_submit).performClick();
        assertTrue(rating.findViewById(R.id.rating_input).isShown());
    }

    /** The detail screen as the inbox opens it (FeedAdapter.openMessage). */
    private MessageDetailActivity openDetail(MessageIdentity identity) throws Exception {
        // Passes the message's id and type as extras, the two values the detail screen is opened
        // with.
        return this.<MessageDetailActivity>open(new Intent(RuntimeEnvironment.getApplication(), MessageDetailActivity.class)
                .putExtra("message_id", identity.getId()).putExtra("message_type", identity.getType())).get();
    }

    private static void assertSource(MessageDetailActivity detail, Class<?> screen, String extra, String key) {
        // Clicks the source card, then checks the started screen's class and the key it received
        // under the given extra name.
        detail.findViewById(ViewIds.message_source_card).performClick();
        Intent source = StandIn.nextStarted();
        assertEquals(screen.getName(), source.getComponent().getClassName());
        assertEquals(key, source.getStringExtra(extra));
    }

    /** The identity of the cached message whose reply or comment has this text. */
    private static MessageIdentity messageWith(String text) {
        // Replies are matched by a CommentMessage's reply, and photo comments by a PhotoMessage's
        // comment. Any message that is not a CommentMessage is read as a PhotoMessage, and a null
        // reply or comment is skipped. The first match wins.
        for (Message m : ZodiacApp.Companion.getApiClient().getMessages().getMessageCache().getMessages()) {
            Comment c = m instanceof CommentMessage ? ((CommentMessage) m).getReply() : ((PhotoMessage) m).getComment();
            if (c != null && text.equals(c.getContent())) return m.identity();
        }
        throw new AssertionError("no message with " + text);
    }

    /** The identity of the cached like of my comment (COMMENT) or of my photo (PHOTO). */
    private static MessageIdentity likeOf(MessageType type) {
        // Returns the first cached message that is a like and whose identity has the requested
        // type.
        for (Message m : ZodiacApp.Companion.getApiClient().getMessages().getMessageCache().getMessages()) {
            boolean like = m instanceof CommentMessage ? ((CommentMessage) m).getType() == CommentMessageType.LIKE
                    : ((PhotoMessage) m).getType() == PhotoMessageType.LIKE;
            if (like && m.identity().getType() == type) return m.identity();
        }
        throw new AssertionError("no like of type " + type);
    }

    /**
     * Key of the photo that receiveMessages posts. It stays null until that helper runs, and the
     * detail test reads it.
     */
    private String myPhotoKey;

    /**
     * My comments on an article and a gallery post and my photo in a trend; then, from another install
     * and through the app's own paths (CommentCache as the bottom bar posts, LikeRequester as the like
     * buttons sync): replies to both comments, a comment on the photo, a like of the first comment and
     * of the photo.
     */
    private void receiveMessages() {
        // All posts go through the app's own client, so the server records them the way the app
        // would.
        ApiClient api = ZodiacApp.Companion.getApiClient();
        // The start's inbox load and trend list are in.
        assertTrue(StandIn.waitFor(() -> api.getMessages().getSyncState().isLoaded() && !api.getMessages().getSyncState().isLoading()
                && api.getTrends().getTrends().containsKey("t3001"), 10000));
        // My two comments, posted under the first install's identity with no parent.
        Comment onArticle = comment("POST_ENTITY_1001", "Capricorns rock", ContentType.ARTICLE, null);
        Comment onGallery = comment("POST_ENTITY_1004", "The Leo cat!", ContentType.ARTICLE, null);
        AtomicReference<Photo> posted = new AtomicReference<>();
        // Submits my photo to trend t3001 with the main and thumbnail URLs and their sizes. The
        // success callback hands back the stored photo and its key.
        api.getTrends().getPhotos().photoActions.submit(api.getTrends().getTrends().get("t3001"), "My sunset",
                "gs://user/photo/mine/sunset.png", new Size(640, 480), "gs://user/photo/mine/sunset_thumb.png", new Size(120, 90),
                false, p -> { posted.set(p); return Unit.INSTANCE; }, () -> Unit.INSTANCE);
        assertTrue(StandIn.waitFor(() -> posted.get() != null, 10000));
        Photo photo = posted.get();
        myPhotoKey = photo.getKey();

        // Another install: its own device id and name.
        String me = UserProfile.INSTANCE.getDeviceId();
        // Switches the stored device id to a second value, so the posts that follow come from
        // another install. The next line gives that install its own name.
        Prefs.putString("profile_advertising_id", "another-device-0001");
        UserProfile.INSTANCE.saveUserName("Orion");
        comment("POST_ENTITY_1001", "So true", ContentType.ARTICLE, onArticle);
        comment("POST_ENTITY_1004", "Mine too", ContentType.ARTICLE, onGallery);
        comment(photo.getKey(), "Nice shot", ContentType.PHOTO, photo);
        like(onArticle);
        like(photo);
        // Puts the first device id back and clears the name, so the rest of the test acts as the
        // first install, which had no name set.
        Prefs.putString("profile_advertising_id", me);
        UserProfile.INSTANCE.saveUserName(null);
    }

    private static Comment comment(String target, String text, ContentType type, Object parent) {
        // Posts through the comments loader and waits for the success callback to give back the
        // posted comment. The failure callback does nothing, so a failed post ends in the wait's
        // timeout assertion. parent is null for a top-level comment, or else the comment or photo
        // being answered.
        AtomicReference<Comment> posted = new AtomicReference<>();
        ZodiacApp.Companion.getApiClient().getComments().getLoader().postComment(target, text, type, parent,
                c -> { posted.set(c); return Unit.INSTANCE; }, () -> Unit.INSTANCE);
        assertTrue(StandIn.waitFor(() -> posted.get() != null, 10000));
        return posted.get();
    }

    private static void like(Object target) {
        // Syncs a like (true) with a count of 0 and waits for the callback. Its ok flag must be
        // true.
        AtomicReference<Boolean> synced = new AtomicReference<>();
        ZodiacApp.Companion.getApiClient().getLikes().sync(target, true, 0, (ok, count) -> { synced.set(ok); return Unit.INSTANCE; });
        assertTrue(StandIn.waitFor(() -> synced.get() != null, 10000));
        assertTrue(synced.get());
    }

    /** The inbox as a new start loads it (a fresh MessageManager knows nothing read here). */
    private static Message[] reloadMessages() {
        // A new MessageManager has no local read marks, so the read flags it loads come from the
        // server alone.
        MessageManager fresh = new MessageManager();
        fresh.getSyncState().startLoad();
        assertTrue(StandIn.waitFor(() -> fresh.getSyncState().isLoaded(), 10000));
        return fresh.getMessageCache().getMessages();
    }

    /** Writes in the chat's bottom bar and sends. */
    private static void write(FeedbackActivity chat, String text) {
        // Tapping the input bar first opens the text field that the text is then typed into.
        chat.findViewById(R.id.bottom_actionbar_input).performClick();
        ((EditText) chat.findViewById(R.id.bottom_actionbar_comment_input)).setText(text);
        chat.findViewById(R.id.bottom_actionbar_submit).performClick();
    }

    private static List<String> chatTexts(FeedbackActivity chat) {
        // Collects the content of every adapter item in adapter order, the hint entries included.
        List<String> texts = new ArrayList<>();
        for (Feedback f : chat.getAdapter().items) texts.add(f.getContent());
        return texts;
    }

    private static float demoSize(Activity settings) {
        // Divides the text size in pixels by the screen density, so the comparison with 16, 20 and
        // 24 holds at any density.
        TextView demo = settings.findViewById(ViewIds.setting_demo_text);
        return demo.getTextSize() / settings.getResources().getDisplayMetrics().density;
    }

    /** Taps the avatar, answers the picker with the image, and opens the crop screen the profile starts. */
    private ImageCropActivity pickAvatar(ProfileActivity profile, Uri image) throws Exception {
        // Expects the avatar tap to start a pick intent, and the picker result to start the crop
        // screen with that image URI.
        profile.findViewById(ViewIds.profile_avatar_layout).performClick();
        Intent pick = StandIn.nextStarted();
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        shadowOf(profile).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(image));
        Intent crop = StandIn.nextStarted();
        assertEquals(ImageCropActivity.class.getName(), crop.getComponent().getClassName());
        assertEquals(image, crop.getParcelableExtra("arg_image_uri"));
        return this.<ImageCropActivity>open(crop).get();
    }

    private static Uri file(String name, byte[] bytes) throws Exception {
        // Writes the bytes into the app's cache directory under the given name and returns a file
        // URI for it.
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(bytes);
        }
        return Uri.fromFile(file);
    }

    private static Uri png(String name, int width, int height) throws Exception {
        java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
        // Builds a black RGB image of the given size and encodes it as PNG with ImageIO.
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", bytes);
        return file(name, bytes.toByteArray());
    }

    /** Sends feedback through the app's repository, as the chat and the rating screen do. */
    private static Feedback sendFeedback(String text) {
        // Waits for the success callback to return the stored entry. As in comment, a failure
        // leaves the wait to time out.
        AtomicReference<Feedback> sent = new AtomicReference<>();
        ZodiacApp.Companion.getApiClient().getFeedback().getLoader().submitFeedback(text,
                f -> { sent.set(f); return Unit.INSTANCE; }, () -> Unit.INSTANCE);
        assertTrue(StandIn.waitFor(() -> sent.get() != null, 10000));
        return sent.get();
    }

    /** The profile the server keeps for this device, as the feedback chat gets it back with a new message. */
    private static User serverUser() {
        // Each call adds one "Hello" entry to the server's feedback. It returns the user attached
        // to the last USER entry, or null if there is none.
        sendFeedback("Hello");
        User user = null;
        for (Feedback f : reloadFeedback()) if (f.getSource() == AuthorType.USER) user = f.getUser();
        return user;
    }

    /** The feedback the server keeps for this device, loaded by a fresh repository as after a restart. */
    private static Feedback[] reloadFeedback() {
        // A new repository fetches the list from the server, so nothing cached in the app's own
        // repository affects the result.
        FeedbackRepository fresh = new FeedbackRepository();
        fresh.getLoader().fetchList();
        assertTrue(StandIn.waitFor(() -> fresh.getLoader().getLoaded(), 10000));
        return fresh.getOrderedView().toOrderedArray();
    }

    private static void pick(NumberPicker picker, String value) {
        // The index in the displayed labels is used as the picker value, which holds only when the
        // picker's values start at 0.
        int index = Arrays.asList(picker.getDisplayedValues()).indexOf(value);
        assertTrue(value, index >= 0);
        picker.setValue(index);
    }

    private static void clickText(View root, String label) {
        // Exactly one view under root may carry the label; otherwise the assertion fails, naming
        // the label.
        ArrayList<View> found = new ArrayList<>();
        root.findViewsWithText(found, label, View.FIND_VIEWS_WITH_TEXT);
        assertEquals(label, 1, found.size());
        found.get(0).performClick();
    }

    /** Starts the app as a returning user (sign chosen): the splash boots the client, then MainActivity. */
    private ActivityController<MainActivity> startMain() throws Exception {
        // With a sign chosen, the splash goes to the main screen rather than to sign selection.
        AppPrefs.instance.setZodiacChosen(true);
        UserPrefs.INSTANCE.setZodiac(ZodiacSign.LEO);
        opened.add(Robolectric.buildActivity(SplashActivity.class).setup());
        Intent[] next = new Intent[1];
        // Allows up to 20 seconds, since the splash boots the client before it starts the main
        // screen.
        assertTrue(StandIn.waitFor(() -> (next[0] = StandIn.nextStarted()) != null, 20000));
        assertEquals(MainActivity.class.getName(), next[0].getComponent().getClassName());
        // The main screen is opened only once the client reports ready.
        assertTrue(StandIn.waitFor(() -> ZodiacApp.Companion.getApiClient().getReady(), 10000));
        return open(next[0]);
    }

    private <T extends Activity> ActivityController<T> open(Intent intent) throws Exception {
        ActivityController<T> screen = StandIn.open(intent);
        opened.add(screen);
        return screen;
    }

    /** Clicks the fifth tab and returns the Personal tab's view. */
    private static View openPersonalTab(MainActivity main) {
        // The navigation's fifth child, index 4, is the Personal tab.
        ViewGroup navigation = main.findViewById(R.id.navigation);
        navigation.getChildAt(4).performClick();
        // The wait's result is not checked here; the null check below fails instead if the tab
        // never appears.
        StandIn.waitFor(() -> main.findViewById(R.id.personal_name) != null, 5000);
        View name = main.findViewById(R.id.personal_name);
        assertNotNull(name);
        // Returns the root view, from which all the tab's views can be found by id.
        return name.getRootView();
    }

    private static String text(View root, int id) {
        // Fails with a ClassCastException if the id does not belong to a TextView.
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private static java.util.Date date(int year, int month, int day) {
        // Calendar.set keeps the current time of day. The month is zero-based, so callers pass
        // Calendar constants such as Calendar.MARCH.
        Calendar c = Calendar.getInstance();
        c.set(year, month, day);
        return c.getTime();
    }
}
