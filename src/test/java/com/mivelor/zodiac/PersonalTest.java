package com.mivelor.zodiac;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.mivelor.zodiac.model.Comment;
import com.mivelor.zodiac.model.Feedback;
import com.mivelor.zodiac.model.message.Message;
import com.mivelor.zodiac.model.message.MessageType;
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
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import javax.imageio.ImageIO;

import app.billing.SubscriptionManager;
import app.config.ViewIds;
import app.billing.UnlockSource;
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

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Issue 6, the Personal tab: jobs #26-#35. */
@RunWith(RobolectricTestRunner.class)
public class PersonalTest {
    private final List<ActivityController<?>> opened = new ArrayList<>();

    @Before
    public void startServer() {
        StandIn.server();
    }

    @After
    public void closeScreens() {
        ZodiacApp.Companion.setNewerVersion(null);
        SubscriptionManager.unlimitedAccess = false;
        for (int i = opened.size() - 1; i >= 0; i--) {
            try {
                opened.get(i).pause().stop().destroy();
            } catch (RuntimeException ignored) {
                // already finished or destroyed by the app
            }
        }
    }

    // ---- #26 ---------------------------------------------------------------------------------

    @Test
    public void thePersonalTabShowsTheProfileAndItsCompletenessAndOpensItsRows() throws Exception {
        ActivityController<MainActivity> main = startMain();
        View tab = openPersonalTab(main.get());

        assertEquals("User # " + UserProfile.INSTANCE.getDefaultName(), text(tab, R.id.personal_name));
        assertEquals("30%", text(tab, R.id.personal_profile_progress_text));
        assertFalse(tab.findViewById(R.id.personal_newer_version_badge).isShown());
        // Unpaid (billing level): the VIP row leads to the purchase screen.
        tab.findViewById(R.id.personal_vip).performClick();
        Intent purchase = StandIn.nextStarted();
        assertEquals(PurchaseActivity.class.getName(), purchase.getComponent().getClassName());
        assertEquals(UnlockSource.PROFILE, purchase.getSerializableExtra("enter_from"));

        // What the profile screen stores, seen when the tab comes back.
        UserProfile.INSTANCE.saveUserName("Luna Star");
        UserProfile.INSTANCE.setGender(Gender.FEMALE);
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
        EventBus.getDefault().post(new NewVersionEvent());
        assertTrue(tab.findViewById(R.id.personal_newer_version_badge).isShown());

        int[] rows = {R.id.personal_profile, R.id.personal_settings, R.id.personal_photos, R.id.personal_feedback, R.id.personal_about};
        Class<?>[] screens = {ProfileActivity.class, SettingsActivity.class, MyPhotosActivity.class, FeedbackActivity.class, AboutActivity.class};
        for (int i = 0; i < rows.length; i++) {
            tab.findViewById(rows[i]).performClick();
            assertEquals(screens[i].getName(), StandIn.nextStarted().getComponent().getClassName());
        }
    }

    // ---- #27 ---------------------------------------------------------------------------------

    @Test
    public void theProfileScreenKeepsNameGenderAndBirthdayAndTheNextStartUploadsThem() throws Exception {
        // The username warning's caller opens the screen with enter_mode, which starts the name edit.
        ProfileActivity profile = this.<ProfileActivity>open(new Intent(RuntimeEnvironment.getApplication(), ProfileActivity.class)
                .putExtra("enter_mode", "EDIT")).get();
        EditText name = profile.findViewById(ViewIds.profile_name_edit);
        assertTrue(StandIn.waitFor(name::isShown, 2000));
        name.setText("   ");
        name.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertFalse(UserProfile.INSTANCE.hasUserName());
        assertEquals("", text(profile, ViewIds.profile_name_text));

        profile.findViewById(ViewIds.profile_name).performClick();
        name.setText("  Luna Star ");
        name.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals("Luna Star", text(profile, ViewIds.profile_name_text));

        profile.findViewById(ViewIds.profile_gender).performClick();
        profile.findViewById(ViewIds.profile_radio_custom).performClick();
        profile.findViewById(ViewIds.profile_gender_dialog_save).performClick();
        assertEquals(profile.getString(R.string.toast_gender_must_not_empty), ShadowToast.getTextOfLatestToast());
        assertEquals(Gender.UNKNOWN, UserProfile.INSTANCE.getGender(UserProfile.BirthdayScope.DISPLAY));
        profile.findViewById(ViewIds.profile_radio_female).performClick();
        assertTrue(StandIn.waitFor(() -> text(profile, ViewIds.profile_gender_text).equals("Female"), 2000));

        profile.findViewById(ViewIds.profile_birthday).performClick();
        Dialog birthday = ShadowDialog.getLatestDialog();
        assertTrue(StandIn.waitFor(() -> birthday.findViewById(R.id.date_picker_year) != null, 2000));
        pick(birthday.findViewById(R.id.date_picker_year), "1990");
        pick(birthday.findViewById(R.id.date_picker_month), "Mar");
        pick(birthday.findViewById(R.id.date_picker_day), "5");
        clickText(birthday.getWindow().getDecorView(), profile.getString(R.string.dialog_save));
        assertEquals("Mar/5/1990", text(profile, ViewIds.profile_birthday_text));
        assertFalse(profile.findViewById(ViewIds.profile_complete_hint).isShown());
        assertTrue(UserProfile.INSTANCE.isProfileComplete());

        // The next start uploads the profile through ProfileUploader; the server's copy comes back with feedback.
        startMain();
        assertTrue(StandIn.waitFor(() -> UserProfile.INSTANCE.getUserId() != null, 10000));
        sendFeedback("Hello from Luna");
        Feedback mine = reloadFeedback()[0];
        assertEquals("Luna Star", mine.getUser().getName());
        assertEquals(Gender.FEMALE, mine.getUser().getGender());
    }

    // ---- #28 ---------------------------------------------------------------------------------

    @Test
    public void aPickedImageIsCroppedSavedAsTheAvatarAndUploaded() throws Exception {
        startMain();
        assertTrue(StandIn.waitFor(() -> UserProfile.INSTANCE.getUserId() != null, 10000));
        ProfileActivity profile = this.<ProfileActivity>open(new Intent(RuntimeEnvironment.getApplication(), ProfileActivity.class)).get();

        profile.findViewById(ViewIds.profile_avatar_layout).performClick();
        Intent cancelled = StandIn.nextStarted();
        shadowOf(profile).receiveResult(cancelled, Activity.RESULT_CANCELED, null);
        assertNull(StandIn.nextStarted());

        ImageCropActivity crop = pickAvatar(profile, png("beach.png", 640, 480));
        CropImageView widget = crop.findViewById(ViewIds.image_crop_widget);
        assertTrue(StandIn.waitFor(() -> widget.getCropRect() != null, 5000));
        assertEquals(new Rect(0, 0, 640, 480), widget.getCropRect());
        widget.setCropRect(new Rect(100, 40, 400, 240));
        crop.findViewById(ViewIds.image_crop_save).performClick();
        assertTrue(crop.isFinishing());

        BitmapFactory.Options saved = new BitmapFactory.Options();
        saved.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(UserProfile.INSTANCE.getCustomAvatarFile().getPath(), saved);
        assertEquals(300, saved.outWidth);
        assertEquals(200, saved.outHeight);
        assertEquals(UserProfile.AvatarType.CUSTOM, UserProfile.INSTANCE.getAvatarType());
        // Stored in Firebase Storage, then sent to /user/avatar through ProfileUploader.
        assertTrue(StandIn.waitFor(() -> UserProfile.INSTANCE.getUserAvatar() != null, 10000));
        String url = UserProfile.INSTANCE.getUserAvatar();
        assertTrue(url, url.startsWith("gs://"));
        sendFeedback("My new picture");
        assertEquals(url, reloadFeedback()[0].getUser().getAvatar());
    }

    @Test
    public void aPickedFileThatIsNoImageIsNotSaved() throws Exception {
        // As on a device, bytes that are no image decode to nothing.
        ShadowBitmapFactory.setAllowInvalidImageData(false);
        Uri notes = file("notes.jpg", "not an image".getBytes());
        ImageCropActivity crop = this.<ImageCropActivity>open(new Intent(RuntimeEnvironment.getApplication(), ImageCropActivity.class)
                .putExtra("arg_image_uri", notes)).get();
        StandIn.waitFor(() -> false, 300);

        crop.findViewById(ViewIds.image_crop_save).performClick();
        assertEquals(crop.getString(R.string.saving_image_failed), ShadowToast.getTextOfLatestToast());
        assertFalse(crop.isFinishing());
        assertEquals(UserProfile.AvatarType.NONE, UserProfile.INSTANCE.getAvatarType());
        assertFalse(UserProfile.INSTANCE.getCustomAvatarFile().exists());
    }

    // ---- steps -------------------------------------------------------------------------------

    /** Taps the avatar, answers the picker with the image, and opens the crop screen the profile starts. */
    private ImageCropActivity pickAvatar(ProfileActivity profile, Uri image) throws Exception {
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
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(bytes);
        }
        return Uri.fromFile(file);
    }

    private static Uri png(String name, int width, int height) throws Exception {
        java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", bytes);
        return file(name, bytes.toByteArray());
    }

    /** Sends feedback through the app's repository, as the chat and the rating screen do. */
    private static Feedback sendFeedback(String text) {
        AtomicReference<Feedback> sent = new AtomicReference<>();
        ZodiacApp.Companion.getApiClient().getScores().getLoader().submitFeedback(text,
                f -> { sent.set(f); return Unit.INSTANCE; }, () -> Unit.INSTANCE);
        assertTrue(StandIn.waitFor(() -> sent.get() != null, 10000));
        return sent.get();
    }

    /** The feedback the server keeps for this device, loaded by a fresh repository as after a restart. */
    private static Feedback[] reloadFeedback() {
        FeedbackRepository fresh = new FeedbackRepository();
        fresh.getLoader().fetchList();
        assertTrue(StandIn.waitFor(() -> fresh.getLoader().getLoaded(), 10000));
        return fresh.getOrderedView().toOrderedArray();
    }

    private static void pick(NumberPicker picker, String value) {
        int index = Arrays.asList(picker.getDisplayedValues()).indexOf(value);
        assertTrue(value, index >= 0);
        picker.setValue(index);
    }

    private static void clickText(View root, String label) {
        ArrayList<View> found = new ArrayList<>();
        root.findViewsWithText(found, label, View.FIND_VIEWS_WITH_TEXT);
        assertEquals(label, 1, found.size());
        found.get(0).performClick();
    }

    /** Starts the app as a returning user (sign chosen): the splash boots the client, then MainActivity. */
    private ActivityController<MainActivity> startMain() throws Exception {
        AppPrefs.instance.setZodiacChosen(true);
        UserPrefs.INSTANCE.setZodiac(ZodiacSign.LEO);
        opened.add(Robolectric.buildActivity(SplashActivity.class).setup());
        Intent[] next = new Intent[1];
        assertTrue(StandIn.waitFor(() -> (next[0] = StandIn.nextStarted()) != null, 20000));
        assertEquals(MainActivity.class.getName(), next[0].getComponent().getClassName());
        assertTrue(ZodiacApp.Companion.getApiClient().getReady());
        return open(next[0]);
    }

    private <T extends Activity> ActivityController<T> open(Intent intent) throws Exception {
        ActivityController<T> screen = StandIn.open(intent);
        opened.add(screen);
        return screen;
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

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private static java.util.Date date(int year, int month, int day) {
        Calendar c = Calendar.getInstance();
        c.set(year, month, day);
        return c.getTime();
    }
}
