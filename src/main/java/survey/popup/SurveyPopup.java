/*
 * Decides when to offer the survey and tracks its progress in Prefs under completed and
 * popup-viewed flags. shouldShowPopup combines the date and open-count gate with both flags;
 * showPopup then guards with the static dialogShowing flag, marks the popup viewed and schedules
 * ShowSurveyDialogAction after 1200 ms, whose buttons or early exit reset the flag.
 */
package survey.popup;

import app.analytics.AppHelper;
import app.prefs.AppPrefs;
import app.ui.activity.BaseActivity;

import kotlin.jvm.internal.Intrinsics;

public final class SurveyPopup
    {
    public static boolean dialogShowing;
    public static final SurveyPopup instance = new SurveyPopup();

    /**
     * The popup argument is ignored; only the static flag changes.
     */
    public static final void setDialogShowing(final SurveyPopup popup, final boolean showing) {
        dialogShowing = showing;
    }

    // The survey is offered only before its end date and once the count reaches 5.
    public final boolean canShowSurvey() {
        return AppHelper.instance.isDatePassed("2020-08-31") ^ true && AppPrefs.instance.getOpenCount() >= 5;
    }

    public final boolean isCompleted() {
        return com.pixplicity.easyprefs.library.Prefs.getBoolean("survey_10607_completed", false);
    }

    public final boolean isPopupViewed() {
        return com.pixplicity.easyprefs.library.Prefs.getBoolean("survey_10607_popup_viewed", false);
    }

    public final void setCompleted(final boolean b) {
        com.pixplicity.easyprefs.library.Prefs.putBoolean("survey_10607_completed", b);
    }

    public final void setPopupViewed(final boolean b) {
        com.pixplicity.easyprefs.library.Prefs.putBoolean("survey_10607_popup_viewed", b);
    }

    public final boolean isSurveyPending() {
        // Unlike shouldShowPopup this ignores the viewed flag, so it stays true after the popup
        // was seen until markCompleted runs.
        return this.canShowSurvey() && this.isCompleted() ^ true;
    }

    public final void markCompleted() {
        this.setCompleted(true);
    }

    public final boolean shouldShowPopup() {
        return this.canShowSurvey() && this.isCompleted() ^ true && this.isPopupViewed() ^ true;
    }

    public final void showPopup(final BaseActivity baseActivity) {
        Intrinsics.checkNotNullParameter(baseActivity, "activity");
        if (SurveyPopup.dialogShowing) {
            return;
        }
        // Set before scheduling so a second call during the 1200 ms delay returns early.
        SurveyPopup.dialogShowing = true;
        AppHelper.instance.runDelayed(1200L, new ShowSurveyDialogAction(baseActivity));
        this.setPopupViewed(true);
    }
}
