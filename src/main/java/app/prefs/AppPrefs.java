/*
 * Typed Prefs accessors for app usage counters, first-open and last-visible times, onboarding
 * flags, API settings and the stored version. Each getter supplies its own default, so unset keys
 * read as zero, false, null or the current time. The daily open counter lives under a key that
 * includes today's date, so it starts at zero each new day without any reset call.
 */
package app.prefs;

import app.analytics.AppHelper;

import com.pixplicity.easyprefs.library.Prefs;

import kotlin.collections.CollectionsKt;
import kotlin.text.StringsKt;

import java.util.Set;

public final class AppPrefs {

  public static final AppPrefs instance = new AppPrefs();

  static {
    System.currentTimeMillis();
  }

  public final int getOpenCount() {
    return Prefs.getInt("app_open_count", 0);
  }

  public final int getOpenCountToday() {
    // Reads under today's key; counts from earlier days stay stored under their own keys.
    return Prefs.getInt(openCountKey(), 0);
  }

  public final Set<String> getOpenDays() {
    String string = Prefs.getString("app_open_days", "");
    // Splitting the empty default yields one empty element, so with nothing stored this returns a
    // set holding "" rather than an empty set.
    return CollectionsKt.toSet(StringsKt.split(string, new String[]{","}, false, 0));
  }

  public final String openCountKey() {
    // The yyyyMMdd pattern yields eight digits, so each calendar day gets its own key.
    return "app_open_count_" + AppHelper.instance.formatCurrentDate("yyyyMMdd");
  }

  public final long getLastVisibleTime() {
    // Defaults to now, so before any value is stored the time since last visible reads as zero.
    return Prefs.getLong("app_last_visible_time", System.currentTimeMillis());
  }

  public final boolean isZodiacChosen() {
    return Prefs.getBoolean("app_zodiac_chosen", false);
  }

  public final void setOpenCount(int i) {
    Prefs.putInt("app_open_count", i);
  }

  public final void setOpenCountToday(int i) {
    Prefs.putInt(openCountKey(), i);
  }

  public final void setOpenDays(Set<String> set) {
    // Joins with commas, no prefix or suffix, and limit -1 writes every element; a null set stores
    // null, and values containing commas would split apart on read.
    Prefs.putString("app_open_days", set != null ? CollectionsKt.joinToString(set, ",", "", "", -1, "...", null) : null);
  }

  public final void setFirstOpenTime(long j) {
    Prefs.putLong("app_first_open_time", j);
  }

  public final void setLastVisibleTime(long j) {
    Prefs.putLong("app_last_visible_time", j);
  }

  public final void setZodiacChosen(boolean z) {
    Prefs.putBoolean("app_zodiac_chosen", z);
  }

  public final String getApiKey() {
    return Prefs.getString("app_api_key", null);
  }

  public final void setApiKey(String apiKey) {
    Prefs.putString("app_api_key", apiKey);
  }

  public final String getApiEndpoint() {
    return Prefs.getString("app_api_endpoint", null);
  }

  public final void setApiEndpoint(String str) {
    Prefs.putString("app_api_endpoint", str);
  }

  public final boolean getSawCommentHint() {
    return Prefs.getBoolean("app_saw_comment_hint", false);
  }

  public final void setSawCommentHint(boolean z) {
    Prefs.putBoolean("app_saw_comment_hint", z);
  }

  public final int getCurrentVersion() {
    return Prefs.getInt("app_current_version", 0);
  }

  public final void setCurrentVersion(int i) {
    Prefs.putInt("app_current_version", i);
  }
}
