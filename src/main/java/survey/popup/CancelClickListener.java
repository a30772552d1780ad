/*
 * Handles the survey dialog's cancel button: logs a cancel event tagged with the dialog variant,
 * dismisses the dialog and clears SurveyPopup's showing flag so a later showPopup call is not
 * blocked.
 */
package survey.popup;

import android.app.AlertDialog;
import android.view.View;

import kotlin.TuplesKt;
import kotlin.collections.MapsKt;

import app.analytics.AnalyticsLogger;

public final class CancelClickListener implements View.OnClickListener
    {
    public final String variant;
    public final AlertDialog dialog;

    public CancelClickListener(final String variant, final AlertDialog dialog) {
        this.variant = variant;
        this.dialog = dialog;
    }

    @Override
    public final void onClick(final View view) {
        AnalyticsLogger.INSTANCE.logEventMap("sys_test", MapsKt.mapOf(TuplesKt.to("survey2", "dialog_cancel_" + this.variant)));
        dialog.dismiss();
        SurveyPopup.setDialogShowing(SurveyPopup.instance, false);
    }
}
