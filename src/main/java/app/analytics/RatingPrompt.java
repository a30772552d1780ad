/*
 * Opens the rating screen only if the stored rating score is not 5, the rating score built up by
 * likes is at least 100, and at least 14 days have passed since the stored rating timestamp;
 * otherwise it returns without acting.
 */
package app.analytics;

import android.text.format.DateUtils;

import app.prefs.RatingPrefs;
import app.ui.activity.BaseActivity;
import com.mivelor.zodiac.view.activity.RatingActivity;

public final class RatingPrompt {
    public static final RatingPrompt instance = new RatingPrompt();

    public final void promptRating(final BaseActivity activity) {
        if (RatingPrefs.instance.getRatingScore() == 5) {
            return;
        }

        if (RatingPrefs.instance.getRatingWill() < 100) {
            return;
        }

        if (System.currentTimeMillis() - RatingPrefs.instance.getRatingTimestamp()
                < DateUtils.DAY_IN_MILLIS * 14) {
            return;
        }

        // The activity's throttled start is used to launch the rating screen.
        activity.startActivityThrottled(RatingActivity.class);
    }
}
