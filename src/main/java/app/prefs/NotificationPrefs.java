/*
 * Keeps three sets of date strings, for article, horoscope and poll notifications. Each set is
 * stored in Prefs as one comma-joined string and split back into a set on read, so only values
 * without commas round-trip intact.
 */
package app.prefs;

import com.pixplicity.easyprefs.library.Prefs;

import kotlin.collections.CollectionsKt;
import kotlin.text.StringsKt;

import java.util.Set;

public final class NotificationPrefs {

  public static final NotificationPrefs instance = new NotificationPrefs();

  public final Set<String> getArticleDates() {
    String string = Prefs.getString("notification_article_date", "");
    // With nothing stored, the empty default splits into a set holding one empty string, not an
    // empty set; repeated entries collapse into one.
    return CollectionsKt.toSet(StringsKt.split(string, new String[]{","}, false, 0));
  }

  public final Set<String> getHoroscopeDates() {
    String string = Prefs.getString("notification_horoscope_date", "");
    return CollectionsKt.toSet(StringsKt.split(string, new String[]{","}, false, 0));
  }

  public final Set<String> getPollDates() {
    String string = Prefs.getString("notification_poll_date", "");
    return CollectionsKt.toSet(StringsKt.split(string, new String[]{","}, false, 0));
  }

  public final void setArticleDates(Set<String> set) {
    // A null set stores null; limit -1 means joinToString writes every element without truncation.
    Prefs.putString("notification_article_date", set != null ? CollectionsKt.joinToString(set, ",", "", "", -1, "...", null) : null);
  }

  public final void setHoroscopeDates(Set<String> set) {
    Prefs.putString("notification_horoscope_date", set != null ? CollectionsKt.joinToString(set, ",", "", "", -1, "...", null) : null);
  }

  public final void setPollDates(Set<String> set) {
    Prefs.putString("notification_poll_date", set != null ? CollectionsKt.joinToString(set, ",", "", "", -1, "...", null) : null);
  }
}
