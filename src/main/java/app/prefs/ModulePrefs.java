/*
 * Keeps daily state for two modules, a fortune cookie and tarot, as Gson JSON strings in Prefs,
 * plus plain wish values. loadFortuneCookie and loadTarot parse stored JSON and fall back to a
 * fresh empty state on empty or unparsable input. When the stored date is not today they also
 * persist and return that fresh state, so each module resets once per day. Because
 * getFortuneCookie and getTarot go through these loaders, a read can also write.
 */
package app.prefs;

import android.text.format.DateUtils;

import app.model.MembershipTier;

import com.google.gson.Gson;
import com.pixplicity.easyprefs.library.Prefs;
import com.mivelor.zodiac.view.activity.module.TarotActivity.Card;
import com.mivelor.zodiac.view.activity.module.TarotActivity.Dimension;

import kotlin.jvm.internal.Intrinsics;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class ModulePrefs {

  public static final ModulePrefs instance = new ModulePrefs();

  /**
   * Fortune cookie state for one day: its date, an integer-keyed status map and a word list,
   * compared by value over all three fields.
   */
  public static final class FortuneCookie {
    public final Map<Integer, Boolean> status;
    public Date date;
    public final List<Integer> words;

    public FortuneCookie(Date date, Map<Integer, Boolean> status, List<Integer> words) {
      this.date = date;
      this.status = status;
      this.words = words;
    }

    public final Date getDate() {
      return this.date;
    }

    public final Map<Integer, Boolean> getStatus() {
      return this.status;
    }

    public final List<Integer> getWords() {
      return this.words;
    }

    @Override
    public boolean equals(Object other) {
      if (this != other) {
        if (other instanceof FortuneCookie) {
          FortuneCookie fortuneCookie = (FortuneCookie) other;
          // Intrinsics.areEqual treats two nulls as equal, so records with missing fields still
          // compare field by field.
          return Intrinsics.areEqual(this.date, fortuneCookie.date) && Intrinsics.areEqual(this.status, fortuneCookie.status) && Intrinsics.areEqual(this.words, fortuneCookie.words);
        }
        return false;
      }
      return true;
    }

    @Override
    public int hashCode() {
      Date date2 = this.date;
      int i = 0;
      // Combines the same fields as equals with a multiplier of 31 and counts null fields as 0, so
      // equal objects hash equally.
      int hashCode = (date2 != null ? date2.hashCode() : 0) * 31;
      Map<Integer, Boolean> map = this.status;
      int hashCode2 = (hashCode + (map != null ? map.hashCode() : 0)) * 31;
      List<Integer> list = this.words;
      if (list != null) {
        i = list.hashCode();
      }
      return hashCode2 + i;
    }

    @Override
    public String toString() {
      StringBuilder sb = new StringBuilder("FortuneCookie(date=");
      sb.append(this.date);
      sb.append(", status=");
      sb.append(this.status);
      sb.append(", words=");
      sb.append(this.words);
      sb.append(")");
      return sb.toString();
    }
  }

  /**
   * Tarot state for one day: its date, integer ids, string tags and the chosen Card per Dimension,
   * compared by value over all four fields.
   */
  public static final class TarotState {
    public final Map<Dimension, Card> cards;
    public Date date;
    public final Set<Integer> ids;
    public final Set<String> tags;

    public TarotState(Date date, Set<Integer> ids, Set<String> tags, Map<Dimension, Card> cards) {
      this.date = date;
      this.ids = ids;
      this.tags = tags;
      this.cards = cards;
    }

    public final Map<Dimension, Card> getCards() {
      return this.cards;
    }

    public final Date getDate() {
      return this.date;
    }

    public final Set<Integer> getIds() {
      return this.ids;
    }

    public final Set<String> getTags() {
      return this.tags;
    }

    @Override
    public boolean equals(Object other) {
      if (this != other) {
        if (other instanceof TarotState) {
          TarotState tarot = (TarotState) other;
          return Intrinsics.areEqual(this.date, tarot.date) && Intrinsics.areEqual(this.ids, tarot.ids) && Intrinsics.areEqual(this.tags, tarot.tags) && Intrinsics.areEqual(this.cards, tarot.cards);
        }
        return false;
      }
      return true;
    }

    @Override
    public int hashCode() {
      Date date2 = this.date;
      int i = 0;
      int hashCode = (date2 != null ? date2.hashCode() : 0) * 31;
      Set<Integer> set = this.ids;
      int hashCode2 = (hashCode + (set != null ? set.hashCode() : 0)) * 31;
      Set<String> set2 = this.tags;
      int hashCode3 = (hashCode2 + (set2 != null ? set2.hashCode() : 0)) * 31;
      Map<Dimension, Card> map = this.cards;
      if (map != null) {
        i = map.hashCode();
      }
      return hashCode3 + i;
    }

    @Override
    public String toString() {
      StringBuilder sb = new StringBuilder("Tarot(date=");
      sb.append(this.date);
      sb.append(", ids=");
      sb.append(this.ids);
      sb.append(", tags=");
      sb.append(this.tags);
      sb.append(", cards=");
      sb.append(this.cards);
      sb.append(")");
      return sb.toString();
    }
  }

  static {
    instance.loadFortuneCookie(null);
    instance.loadTarot(null);
  }

  public final FortuneCookie loadFortuneCookie(String str) {
    FortuneCookie fortuneCookie;
    // The fresh default is dated now with an empty mutable map and list; it serves both missing or
    // bad input and a stale day.
    FortuneCookie fortuneCookie2 = new FortuneCookie(new Date(), new LinkedHashMap<>(), new ArrayList<>());
    if (!(str == null || str.length() == 0)) {
      try {
        // Any parse exception, such as malformed JSON, falls through to the fresh default.
        fortuneCookie = new Gson().fromJson(str, FortuneCookie.class);
      } catch (Exception e) {
        fortuneCookie = fortuneCookie2;
      }
    } else {
      fortuneCookie = fortuneCookie2;
    }
    // A state stored on another day is replaced by a fresh one
    if (DateUtils.isToday(fortuneCookie.getDate().getTime())) {
      fortuneCookie2 = fortuneCookie;
    } else {
      // isToday checks the device's local calendar day; e.g. a cookie saved yesterday is
      // discarded, and the empty state is stored over its JSON and returned.
      saveFortuneCookie(fortuneCookie2);
    }
    return fortuneCookie2;
  }

  public final TarotState loadTarot(String str) {
    TarotState tarotState;
    // Same flow as loadFortuneCookie, with empty linked sets and an empty linked map as the fresh
    // default.
    TarotState tarotState2 = new TarotState(new Date(), new LinkedHashSet<>(), new LinkedHashSet<>(), new LinkedHashMap<>());
    if (!(str == null || str.length() == 0)) {
      try {
        tarotState = new Gson().fromJson(str, TarotState.class);
      } catch (Exception e) {
        tarotState = tarotState2;
      }
    } else {
      tarotState = tarotState2;
    }
    // A state stored on another day is replaced by a fresh one
    if (DateUtils.isToday(tarotState.getDate().getTime())) {
      tarotState2 = tarotState;
    } else {
      // A stale or unparsable tarot record is overwritten with the fresh default here.
      saveTarot(tarotState2);
    }
    return tarotState2;
  }

  public final String fortuneCookieToJson(FortuneCookie fortuneCookie) {
    try {
      // If serialization throws, null is returned and then handed to Prefs by saveFortuneCookie.
      return new Gson().toJson(fortuneCookie);
    } catch (Exception e) {
      return null;
    }
  }

  public final String tarotToJson(TarotState tarotState) {
    try {
      return new Gson().toJson(tarotState);
    } catch (Exception e) {
      return null;
    }
  }

  public final FortuneCookie getFortuneCookie() {
    // May rewrite the stored value: a missing, unreadable or stale record is replaced by a fresh
    // one before returning.
    return loadFortuneCookie(Prefs.getString("module_fortune_cookie_status", null));
  }

  public final boolean isWishSkipShown() {
    return Prefs.getBoolean("module_wish_show_skip", false);
  }

  public final TarotState getTarot() {
    return loadTarot(Prefs.getString("module_tarot_status", null));
  }

  public final String getWishCache() {
    return Prefs.getString("module_wish_cache", null);
  }

  public final MembershipTier getWishCoin() {
    String name;
    try {
      name = Prefs.getString("module_wish_coin", (String) null);
      // The tier is stored by enum constant name; an unset key (null) or a name matching no
      // MembershipTier constant makes valueOf throw, and the catch turns that into null.
      return MembershipTier.valueOf(name);
    } catch (Exception unused) {
      return null;
    }
  }

  public final void saveFortuneCookie(FortuneCookie fortuneCookie) {
    Prefs.putString("module_fortune_cookie_status", fortuneCookieToJson(fortuneCookie));
  }

  public final void setWishSkipShown(boolean z) {
    Prefs.putBoolean("module_wish_show_skip", z);
  }

  public final void saveTarot(TarotState tarotState) {
    Prefs.putString("module_tarot_status", tarotToJson(tarotState));
  }

  public final void setWishCache(String str) {
    Prefs.putString("module_wish_cache", str);
  }

  public final void setWishCoin(MembershipTier membershipTier) {
    // A null tier stores null, which getWishCoin reads back as null.
    Prefs.putString("module_wish_coin", membershipTier != null ? membershipTier.name() : null);
  }
}
