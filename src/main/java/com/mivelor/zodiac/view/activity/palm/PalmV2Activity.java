/*
 * Runs the palm-reading screen: it hosts a navigation fragment container and a set of shared
 * overlay views (background, snapshot, palm lines and two description dialogs), and changes those
 * views when EventBus events arrive from elsewhere. It registers with EventBus in onCreate and
 * unregisters in onDestroy, and every subscriber runs on the main thread, so each can touch views
 * directly. Views are looked up through findCachedView, which fills a map lazily. Both the
 * hardware back key and the header back button go through handleBack, which reads the current
 * navigation destination's label to decide between exiting at once and asking for a second press.
 * When RestrictionManager.isAllowed() returns true, the activity closes itself and opens
 * PurchaseActivity instead.
 */
package com.mivelor.zodiac.view.activity.palm;

import android.animation.ObjectAnimator;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.navigation.NavController;
import androidx.navigation.NavDestination;
import androidx.navigation.Navigation;

import app.config.ViewIds;
import app.billing.UnlockSource;
import app.event.ResultHiddenEvent;
import app.event.ResultShownEvent;
import app.event.DialogDetail;
import app.event.DialogHolder;
import app.event.DiyModeEnteredEvent;
import app.event.FileHolder;
import app.event.FileRef;
import app.event.SizeHolder;
import app.event.PalmHolder;
import app.event.DiyConfirmedEvent;
import app.palm.ScanMode;
import app.palm.Hand;
import app.palm.PalmUtilsKt;
import app.config.ViewExtensionsKt;
import app.palm.FadeInDefaultAction;
import app.analytics.AnalyticsLogger;
import app.analytics.AppHelper;
import app.analytics.RestrictionManager;

import com.mivelor.zodiac.R;
import com.mivelor.zodiac.view.activity.PurchaseActivity;
import com.mivelor.zodiac.view.activity.palm.fragment.CameraFragment;
import com.mivelor.zodiac.view.activity.palm.fragment.ConfirmFragment;
import com.mivelor.zodiac.view.activity.palm.fragment.PermissionFragment;
import com.mivelor.zodiac.view.activity.palm.fragment.ScanFragment;

import kotlin.NoWhenBranchMatchedException;
import kotlin.TuplesKt;
import kotlin.Unit;
import kotlin.collections.MapsKt;
import kotlin.collections.SetsKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;
import kotlin.text.StringsKt;

import java.util.HashMap;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public final class PalmV2Activity extends AppCompatActivity {

    /**
     * Assigned in onCreate from the fragment container view; onResume uses it to post the system
     * UI flags.
     */
    public FrameLayout container;
    /**
     * Starts at 0, so the first back press on a guarded screen always shows the toast, because the
     * elapsed time is far above 3000 ms.
     */
    public long lastBackPressTime;
    /**
     * Set by DiyModeEnteredEvent and cleared by DiyConfirmedEvent. It only picks the "abandon_diy" or
     * "abandon_scan" label when leaving the scan screen.
     */
    public boolean isDiyMode;
    /**
     * Raw map from boxed view id to View, created on the first findCachedView call.
     */
    public HashMap viewCache;

    @Subscribe(threadMode = ThreadMode.MAIN)
    public final void onEventMainThread(SizeHolder event) {
        // All three layers get the same width and height, so the snapshot and the lines image stay
        // aligned over the background.
        FrameLayout background = (FrameLayout) this.findCachedView(ViewIds.palm_background);
        ViewExtensionsKt.setSize(background, event.getSize().getWidth(), event.getSize().getHeight());
        ImageView snapshot = (ImageView) this.findCachedView(ViewIds.palm_snapshot);
        ViewExtensionsKt.setSize(snapshot, event.getSize().getWidth(), event.getSize().getHeight());
        ImageView lines = (ImageView) this.findCachedView(ViewIds.palm_lines);
        ViewExtensionsKt.setSize(lines, event.getSize().getWidth(), event.getSize().getHeight());
    }

    // Returns true only when back was pressed twice within three seconds.
    public final boolean confirmExit() {
        boolean confirmed;
        // Worked example: lastBackPressTime 0 and a press at 10000 gives 10000 > 3000, so the
        // toast shows, 10000 is stored and false is returned; a press at 11500 gives 1500, which
        // returns true. A gap of exactly 3000 also counts as confirmed.
        if (System.currentTimeMillis() - this.lastBackPressTime > 3000L) {
            confirmed = false;
            Toast.makeText(this, this.getString(R.string.toast_double_press_to_exit), Toast.LENGTH_SHORT).show();
            this.lastBackPressTime = System.currentTimeMillis();
        } else {
            // lastBackPressTime is not updated here, since every caller finishes the activity on
            // true.
            confirmed = true;
        }

        return confirmed;
    }

    public final void initDialogs() {
        // The dialogs take 80% of the screen width; for a 1000 px screen this is 800.
        int dialogWidth = (int) (AppHelper.INSTANCE.getScreenWidth() * 0.8D);
        RelativeLayout dialogLayout = (RelativeLayout) this.findCachedView(ViewIds.palm_dialog_layout);
        ViewExtensionsKt.hide(dialogLayout);
        LinearLayout diyDialog = (LinearLayout) this.findCachedView(ViewIds.palm_dialog_diy);
        // Only the width is set; a height of 0 keeps the current one.
        ViewExtensionsKt.setSize(diyDialog, dialogWidth, 0);
        LinearLayout typeDialog = (LinearLayout) this.findCachedView(ViewIds.palm_dialog_type);
        ViewExtensionsKt.setSize(typeDialog, dialogWidth, 0);
        ImageView diyImage = (ImageView) this.findCachedView(ViewIds.palm_dialog_diy_image);
        // The image takes 9/10 of the dialog width, and its height equals that width times 85/91,
        // since dialogWidth*9/910 is (dialogWidth*9/10)/91. With 800 this gives 720 by 612000/910,
        // which is 672 after integer division. The multiplications happen before the division, so
        // less precision is lost.
        ViewExtensionsKt.setSize(diyImage, dialogWidth * 9 / 10, dialogWidth * 85 * 9 / 910);
        ImageView typeImage = (ImageView) this.findCachedView(ViewIds.palm_dialog_type_image);
        // Same layout with an aspect of 91:58; for 800 the height is 417600/910, which is 458.
        ViewExtensionsKt.setSize(typeImage, dialogWidth * 9 / 10, dialogWidth * 58 * 9 / 910);
    }

    public final void handleBack() {
        NavController controller = Navigation.findNavController(this, R.id.palm_fragment_container);
        NavDestination destination = controller.getCurrentDestination();
        CharSequence label;
        // A missing destination or label becomes the empty string. That matches no fragment name,
        // so it falls into the last branch, which asks for a double press.
        if (destination != null) {
            label = destination.getLabel();
            if (label == null) {
                label = "";
            }
        } else {
            label = "";
        }

        String currentFragment = label.toString();
        // Labels are compared with the fragments' simple class names. The camera and permission
        // screens exit on one press; the confirm, scan and any other screen need confirmExit.
        if (currentFragment.equals(CameraFragment.class.getSimpleName())) {
            this.finish();
        } else if (currentFragment.equals(PermissionFragment.class.getSimpleName())) {
            AnalyticsLogger.INSTANCE.logEventMap("cta_palm", MapsKt.mapOf(TuplesKt.to("action", "abandon_permission")));
            this.finish();
        } else {
            boolean isConfirm = currentFragment.equals(ConfirmFragment.class.getSimpleName());
            if (isConfirm) {
                if (this.confirmExit()) {
                    AnalyticsLogger.INSTANCE.logEventMap("cta_palm", MapsKt.mapOf(TuplesKt.to("action", "abandon_confirm")));
                    this.finish();
                }
            } else if (currentFragment.equals(ScanFragment.class.getSimpleName())) {
                if (this.confirmExit()) {
                    // isDiyMode picks the logged label, either "abandon_diy" or "abandon_scan".
                    AnalyticsLogger.INSTANCE.logEventMap("cta_palm", MapsKt.mapOf(TuplesKt.to("action", "abandon_" + (this.isDiyMode ? "diy" : "scan"))));
                    this.finish();
                }
            } else if (this.confirmExit()) {
                this.finish();
            }
        }

    }

    @Override
    public void onBackPressed() {
        // Every back press, including the header button, takes the label-based path in handleBack
        // rather than the default back behaviour.
        this.handleBack();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_palm_reading);
        View view = this.findViewById(R.id.palm_fragment_container);
        this.container = (FrameLayout) view;
        // Registration comes before the isAllowed branch, so onDestroy can always unregister, even
        // when the activity finishes right away.
        EventBus.getDefault().register(this);
        if (RestrictionManager.getInstance().isAllowed()) {
            // finish() only schedules the close; the code below still runs and starts
            // PurchaseActivity with UnlockSource.FEATURE under the "enter_from" key.
            this.finish();
            Bundle extras = new Bundle();
            extras.putSerializable("enter_from", UnlockSource.FEATURE);
            Intent intent = new Intent(this, PurchaseActivity.class);
            intent.putExtras(extras);
            this.startActivity(intent);
        } else {
            ((LinearLayout) this.findCachedView(ViewIds.palm_header_back)).setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View clicked) {
                    PalmV2Activity.this.onBackPressed();
                }
            });
            this.initDialogs();

            // Removes any files with these three names before the flow starts. The result of
            // delete is ignored, so a file that does not exist is not treated as an error.
            for (String fileName : SetsKt.setOf("temp_photo.jpg", "temp_lines.png", "save_diy.png")) {
                PalmUtilsKt.getPalmFile(fileName).delete();
            }

            AnalyticsLogger.INSTANCE.logEventMap("cta_click", MapsKt.mapOf(TuplesKt.to("click", "feature")));
            String simpleName = PalmV2Activity.class.getSimpleName();
            // The case-insensitive replace turns "PalmV2Activity" into "PalmV2" before
            // humpToUnderline builds the logged view name.
            AnalyticsLogger.INSTANCE.logEventMap("cta_enter_view", MapsKt.mapOf(TuplesKt.to("view", ViewExtensionsKt.humpToUnderline(StringsKt.replace(simpleName, "activity", "", true)))));
        }
    }

    @Override
    public void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public final void onEventMainThread(FileRef event) {
        ImageView snapshot = (ImageView) this.findCachedView(ViewIds.palm_snapshot);
        // A new photo also resets the lines overlay to transparent, so lines from an earlier image
        // do not stay on top of it.
        ViewExtensionsKt.setImageFromFile(snapshot, event.getFile());
        ((ImageView) this.findCachedView(ViewIds.palm_lines)).setImageResource(R.color.transparent);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public final void onEventMainThread(PalmHolder event) {
        // Any hand value other than Hand.DOMINANT shows the passive description image.
        if (event.getPalm() == Hand.DOMINANT) {
            ((ImageView) this.findCachedView(ViewIds.palm_dialog_diy_image)).setImageResource(R.drawable.palm_desc_dominant);
        } else {
            ((ImageView) this.findCachedView(ViewIds.palm_dialog_diy_image)).setImageResource(R.drawable.palm_desc_passive);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public final void onEventMainThread(DiyModeEnteredEvent event) {
        ((ImageView) this.findCachedView(ViewIds.palm_lines)).setImageResource(R.color.transparent);
        // Clears the lines overlay and marks DIY mode until a DiyConfirmedEvent resets it.
        this.isDiyMode = true;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public final void onEventMainThread(DiyConfirmedEvent event) {
        this.isDiyMode = false;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public final void onEventMainThread(ResultShownEvent event) {
        float screenHeight = AppHelper.INSTANCE.getScreenHeight();
        // Slides the background up by 40% of the screen height over 420 ms; for a 2000 px screen
        // it ends at -800.
        ObjectAnimator animator = ObjectAnimator.ofFloat((FrameLayout) this.findCachedView(ViewIds.palm_background), "translationY", 0.0F, -screenHeight * 0.4F);
        animator.setDuration(420L);
        animator.start();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public final void onEventMainThread(ResultHiddenEvent event) {
        float screenHeight = AppHelper.INSTANCE.getScreenHeight();
        // Always starts from -40% of the screen height, whatever the current offset is, and
        // returns to 0 in half the time of the show animation.
        ObjectAnimator animator = ObjectAnimator.ofFloat((FrameLayout) this.findCachedView(ViewIds.palm_background), "translationY", -screenHeight * 0.4F, 0.0F);
        animator.setDuration(210L);
        animator.start();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public final void onEventMainThread(DialogDetail event) {
        LinearLayout dialog;
        switch (event.getDialog()) {
            case DIY_DESC:
                dialog = (LinearLayout) this.findCachedView(ViewIds.palm_dialog_diy);
                break;
            case PALM_TYPE:
                dialog = (LinearLayout) this.findCachedView(ViewIds.palm_dialog_type);
                break;
            default:
                // Reached only for a dialog value that neither case covers.
                throw new NoWhenBranchMatchedException();
        }

        final LinearLayout dialogView = dialog;
        RelativeLayout dialogLayout = (RelativeLayout) this.findCachedView(ViewIds.palm_dialog_layout);
        // The sequence is: fade the overlay in over 360 ms, pop the dialog up over 360 ms, wait
        // another 360 ms, and only then make the overlay clickable, so a tap during the entrance
        // cannot dismiss it.
        ViewExtensionsKt.fadeIn(dialogLayout, 1.0F, 360L, FadeInDefaultAction.INSTANCE);

        class ShowDialogAction extends Lambda implements Function0 {

            public final void execute() {
                class EnableDismissAction extends Lambda implements Function0 {

                    public final void execute() {
                        class DismissClickListener implements View.OnClickListener {
                            DismissClickListener() {
                            }

                            @Override
                            public final void onClick(View clicked) {
                                class DismissDialogAction extends Lambda implements Function0 {

                                    public final void execute() {
                                        RelativeLayout layout = (RelativeLayout) PalmV2Activity.this.findCachedView(ViewIds.palm_dialog_layout);
                                        ViewExtensionsKt.hide(layout);
                                        LinearLayout shownDialog = dialogView;
                                        ViewExtensionsKt.hide(shownDialog);
                                        // Hides both views after the fade-out finishes, then posts
                                        // a DialogHolder with the same dialog type so subscribers
                                        // learn it was dismissed.
                                        EventBus.getDefault().post(new DialogHolder(event.getDialog()));
                                    }

                                    DismissDialogAction() {
                                        super(0);
                                    }

                                    @Override
                                    public Object invoke() {
                                        this.execute();
                                        return Unit.INSTANCE;
                                    }
                                }

                                ((RelativeLayout) PalmV2Activity.this.findCachedView(ViewIds.palm_dialog_layout)).setOnClickListener(null);
                                RelativeLayout layout = (RelativeLayout) PalmV2Activity.this.findCachedView(ViewIds.palm_dialog_layout);
                                ViewExtensionsKt.fadeOut(layout, 360L, new DismissDialogAction());
                            }
                        }

                        ((RelativeLayout) PalmV2Activity.this.findCachedView(ViewIds.palm_dialog_layout)).setOnClickListener(new DismissClickListener());
                    }

                    EnableDismissAction() {
                        super(0);
                    }

                    @Override
                    public Object invoke() {
                        this.execute();
                        return Unit.INSTANCE;
                    }
                }

                AppHelper.INSTANCE.runDelayed(360L, new EnableDismissAction());
            }

            ShowDialogAction() {
                super(0);
            }

            @Override
            public Object invoke() {
                this.execute();
                return Unit.INSTANCE;
            }
        }

        app.palm.ViewExtensionsKt.popup(dialogView, 360L, new ShowDialogAction());
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public final void onEventMainThread(FileHolder event) {
        ImageView lines = (ImageView) this.findCachedView(ViewIds.palm_lines);
        ViewExtensionsKt.setImageFromFile(lines, event.getFile());
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean handled;
        // Volume-down presses are forwarded as a local broadcast.
        if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
            Intent intent = new Intent("key_event_action");
            intent.putExtra("key_event_extra", keyCode);
            LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
            handled = true;
        } else {
            // Every other key goes through the default handling.
            handled = super.onKeyDown(keyCode, event);
        }

        return handled;
    }

    @Override
    public void onResume() {
        super.onResume();
        FrameLayout frame = this.container;
        // The flags are applied 500 ms after each resume, through the container's message queue,
        // so they are reapplied every time the screen comes back.
        frame.postDelayed(new Runnable() {
            @Override
            public final void run() {
                // Sticky immersive fullscreen
                PalmV2Activity.this.container.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
            }
        }, 500L);
    }

    public View findCachedView(int id) {
        if (this.viewCache == null) {
            viewCache = new HashMap();
        }

        // A null result from findViewById is stored as well, but get then returns null again, so a
        // missing id is looked up again on every call instead of being served from the map.
        View view = (View) this.viewCache.get(id);
        if (view == null) {
            view = this.findViewById(id);
            this.viewCache.put(id, view);
        }

        return view;
    }
}
