/*
 * Holds a restriction level, set once by init from a string resource, and a reward date kept in
 * shared preferences as a yyyyMMdd string. isAllowed combines the level, the subscription's
 * unlimited access and whether the stored reward date equals today's date. claimRewardToday stores
 * today's date, which makes isAllowed false for REWARD and BILLING until the date changes.
 * getLevel requires init to have run, but isAllowed reads the field directly and falls back to the
 * FREE default before init.
 */
package app.analytics;

import android.content.Context;

import app.billing.SubscriptionManager;
import com.mivelor.zodiac.R;

import kotlin.NoWhenBranchMatchedException;
import kotlin.jvm.internal.Intrinsics;

public final class RestrictionManager {

    /**
     * Set only by init; getLevel throws until then.
     */
    public boolean initialized = false;
    public RestrictionLevel level = RestrictionManager.RestrictionLevel.FREE;

    public final String getRewardDate() {
        // Null when no reward date has been stored, which never equals today's date.
        return com.pixplicity.easyprefs.library.Prefs.getString("restriction_reward_date", null);
    }

    public enum RestrictionLevel {
        FREE,
        REWARD,
        BILLING,
    }

    /**
     * Both getters return the same static instance.
     */
    public static final class Companion {
        public Companion() {
        }

        public final RestrictionManager getShared() {
            return getInstance();
        }

        public final RestrictionManager getInstance() {
            return RestrictionManager.getInstance();
        }
    }

    public static final Companion companion = new Companion();

    public static final RestrictionManager instance = new RestrictionManager();

    public static final RestrictionManager getInstance() {
        return instance;
    }

    public final void setRewardDate(String date) {
        com.pixplicity.easyprefs.library.Prefs.putString("restriction_reward_date", date);
    }

    public final RestrictionLevel getLevel() {
        if (!initialized) {
            throw new IllegalStateException("restriction manager not inited yet");
        }
        return level;
    }

    public final void init(Context context) {
        try {
            // Only the exact string "true" selects BILLING; any other value, or an exception while
            // reading, gives FREE.
            level = Intrinsics.areEqual(context.getString(R.string.is_billing_enabled), "true")
                    ? RestrictionManager.RestrictionLevel.BILLING
                    : RestrictionManager.RestrictionLevel.FREE;
        } catch (Exception e2) {
            level = RestrictionManager.RestrictionLevel.FREE;
        }
        initialized = true;
    }

    /**
     * Example: at level REWARD with the stored date equal to today's yyyyMMdd this returns false,
     * and on the next day the strings differ, so it returns true.
     */
    public final boolean isAllowed() {
        switch (level) {
            case FREE: {
                return false;
            }
            case REWARD: {
                return !isRewardClaimedToday() ? true : false;
            }
            case BILLING: {
                // At BILLING it returns false if the subscription grants unlimited access or a
                // reward was claimed today.
                return !SubscriptionManager.instance.getUnlimitedAccess() && !isRewardClaimedToday() ? true : false;
            }
            default: {
                // Reached only by a level that has no case above.
                throw new NoWhenBranchMatchedException();
            }
        }
    }

    public final boolean isRewardClaimedToday() {
        // Compares the strings in the same yyyyMMdd format that claimRewardToday stores.
        return Intrinsics.areEqual(getRewardDate(), AppHelper.instance.formatCurrentDate("yyyyMMdd"));
    }

    public final void claimRewardToday() {
        setRewardDate(AppHelper.instance.formatCurrentDate("yyyyMMdd"));
    }
}
