package survey.popup;

import android.app.AlertDialog;
import android.view.View;

import i.j_2;
import i.p.b0;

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
        AnalyticsLogger.INSTANCE.logEventMap("sys_test", b0.c(j_2.a("survey2", "dialog_cancel_" + this.variant)));
        dialog.dismiss();
        SurveyPopup.setDialogShowing(SurveyPopup.instance, false);
    }
}
