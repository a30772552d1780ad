/*
 * Pairs a membership tier, held in the field named coin, with an array of wishes. Both references
 * are final and are returned unchanged by their getters, so the wishes array is shared rather than
 * copied.
 */
package app.event;

import app.model.MembershipTier;
import com.mivelor.zodiac.model.billing.Wish;

public final class WishBundle {
  public final MembershipTier coin;

  public final Wish[] wishes;

  public WishBundle(MembershipTier coin, Wish[] wishes) {
    super();
    this.coin = coin;
    this.wishes = wishes;
  }

  public final MembershipTier getCoin() {
    return this.coin;
  }

  public final Wish[] getWishes() {
    return this.wishes;
  }
}
