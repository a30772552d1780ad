/*
 * Builds and shows the survey dialog when run as a Function0, which SurveyPopup.showPopup
 * schedules through AppHelper.runDelayed. FeatureGate picks the variant "choose" or "webform",
 * which decides the banner, message, analytics labels and the screen opened on continue. The
 * dialog cannot be cancelled by back or outside touch, so only the continue and cancel buttons
 * close it, and both clear SurveyPopup.dialogShowing, which showPopup set before scheduling.
 */
package survey.popup;

import android.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import app.analytics.AnalyticsLogger;
import app.analytics.AppHelper;
import app.analytics.FeatureGate;
import app.ui.activity.BaseActivity;

import com.mivelor.zodiac.R;
import com.mivelor.zodiac.view.activity.survey.s10607.ChoiceViewActivity;
import com.mivelor.zodiac.view.activity.survey.s10607.WebFormActivity;

import kotlin.Unit;
import kotlin.collections.MapsKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

public final class ShowSurveyDialogAction extends Lambda<Unit> implements Function0<Unit>
    {
    public final BaseActivity activity;

    public final void showDialog() {
        // Because of the delay the activity may have closed meanwhile; resetting both the flag and
        // the viewed mark lets the popup be offered again on a later showPopup.
        if (this.activity.isFinishing() || this.activity.isDestroyed()) {
            SurveyPopup.setDialogShowing(SurveyPopup.instance, false);
            SurveyPopup.instance.setPopupViewed(false);
            return;
        }
        String s;
        if (FeatureGate.instance.isEnabled()) {
            s = "choose";
        }
        else {
            s = "webform";
        }
        AnalyticsLogger.INSTANCE.logEventMap("sys_test", MapsKt.mapOf(kotlin.TuplesKt.to("survey2", "dialog_show_" + s)));
        final View inflate = LayoutInflater.from(this.activity).inflate(R.layout.dialog_survey_10607, null);
        // Setting cancelable to false means dismissal only goes through the button handlers that
        // reset the showing flag.
        final AlertDialog dialog = new AlertDialog.Builder(this.activity).setView(inflate).setCancelable(false).show();
        ((ImageView)inflate.findViewById(R.id.survey_10607_banner)).setImageResource(FeatureGate.instance.isEnabled() ? R.drawable.pic_survey_10607_large_banner_a : R.drawable.pic_survey_10607_large_banner_b);
        final View viewById = inflate.findViewById(R.id.survey_10607_message);
        Intrinsics.checkNotNullExpressionValue(viewById, "view.findViewById<TextVi\u2026.id.survey_10607_message)");
        ((TextView)viewById).setText(this.activity.getString(FeatureGate.instance.isEnabled() ? R.string.survey_10607_message_a : R.string.survey_10607_message_b));
        inflate.findViewById(R.id.survey_10607_continue).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(final View view) {
                // The variant s is captured from when the dialog was shown, while the destination
                // below reads the gate again at click time.
                AnalyticsLogger.INSTANCE.logEventMap("sys_test", MapsKt.mapOf(kotlin.TuplesKt.to("survey2", "dialog_continue_" + s)));
                if (FeatureGate.instance.isEnabled()) {
                    ShowSurveyDialogAction.this.activity.startActivityThrottled(ChoiceViewActivity.class);
                }
                else {
                    ShowSurveyDialogAction.this.activity.startActivityThrottled(WebFormActivity.class);
                }
                // Closes the dialog shortly after the survey screen is opened.
                final class DismissDialogAction extends Lambda<Unit> implements Function0<Unit> {
                    public final void dismissDialog() {
                        dialog.dismiss();
                        SurveyPopup.setDialogShowing(SurveyPopup.instance, false);
                    }

                    @Override
                    public Unit invoke() {
                        dismissDialog();
                        return Unit.INSTANCE;
                    }

                    public DismissDialogAction() {
                        super(0);
                    }
                }
                // Dismissing 300 ms later keeps the dialog up while the new screen starts; the
                // showing flag stays true until then, so showPopup cannot queue a second dialog.
                AppHelper.instance.runDelayed(300L, new DismissDialogAction());
            }
        });
        // The cancel path gets the same variant so its analytics label matches the show event.
        inflate.findViewById(R.id.survey_10607_cancel).setOnClickListener(new CancelClickListener(s, dialog));
    }

    @Override
    public Unit invoke() {
        this.showDialog();
        return Unit.INSTANCE;
    }

    public ShowSurveyDialogAction(final BaseActivity activity) {
        super(0);
        this.activity = activity;
    }
}
