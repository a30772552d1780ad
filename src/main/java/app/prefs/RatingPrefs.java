/*
 * Typed Prefs accessors for the rating prompt's stored state: feedback email, giveup value, score,
 * timestamp and will value. Unset keys read as "", 0, 0L, or 80 for the will value.
 */
package app.prefs;

import com.pixplicity.easyprefs.library.Prefs;

public final class RatingPrefs {

  public static final RatingPrefs instance = new RatingPrefs();

  public final String getFeedbackEmail() {
    String string = Prefs.getString("rating_feedback_email", "");
    return string;
  }

  public final int getRatingGiveup() {
    return Prefs.getInt("rating_giveup", 0);
  }

  public final int getRatingScore() {
    return Prefs.getInt("rating_score", 0);
  }

  public final long getRatingTimestamp() {
    return Prefs.getLong("rating_timestamp", 0L);
  }

  public final int getRatingWill() {
    // Unlike the other counters, this one defaults to 80 rather than 0 when never set.
    return Prefs.getInt("rating_will", 80);
  }

  public final void setRatingGiveup(int i) {
    Prefs.putInt("rating_giveup", i);
  }

  public final void setRatingScore(int i) {
    Prefs.putInt("rating_score", i);
  }

  public final void setRatingTimestamp(long j) {
    Prefs.putLong("rating_timestamp", j);
  }

  public final void setRatingWill(int i) {
    Prefs.putInt("rating_will", i);
  }
}
