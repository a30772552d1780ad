/*
 * Holds a process-wide unlimited-access flag, turns Recurrence periods into display labels, and
 * asks BillingHelper to load unlimited access for each period while the billing restriction level
 * applies. The refresh results go to a shared callback that discards them.
 */
package app.billing;

import androidx.annotation.NonNull;

import app.analytics.RestrictionManager;
import app.model.Recurrence;

import com.mivelor.zodiac.model.billing.UnlimitedAccess;

import kotlin.NoWhenBranchMatchedException;
import kotlin.Unit;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Lambda;

public final class SubscriptionManager {
    /**
     * Static and false until set. The instance getter and setter read and write this one field, so
     * all SubscriptionManager objects share it.
     */
    public static boolean unlimitedAccess = false;
    public static final SubscriptionManager instance = new SubscriptionManager();

    /**
     * Maps each period to its display word, e.g. QUARTERLY gives "Quarter". A constant outside the
     * four cases reaches default and throws NoWhenBranchMatchedException.
     */
    public String periodLabel(@NonNull Recurrence period) {
        String label;
        switch (period) {
            case WEEKLY:
                label = "Week";
                break;
            case MONTHLY:
                label = "Month";
                break;
            case QUARTERLY:
                label = "Quarter";
                break;
            case YEARLY:
                label = "Year";
                break;
            default:
                throw new NoWhenBranchMatchedException();
        }
        return label;
    }


    public boolean getUnlimitedAccess() {
        return unlimitedAccess;
    }

    public void setUnlimitedAccess(boolean unlimitedAccess) {
        SubscriptionManager.unlimitedAccess = unlimitedAccess;
    }

    public void refreshSubscriptions() {
        // The restriction level is re-read before each period, so loading stops at the first pass
        // where it is not BILLING and no later periods are requested. If it is not BILLING at the
        // start, nothing loads.
        for (Recurrence period : Recurrence.values()) {
            if (RestrictionManager.companion.getInstance().getLevel() != RestrictionManager.RestrictionLevel.BILLING) {
                break;
            }
            BillingHelper.Companion.loadUnlimitedAccess(period, false, UnlimitedAccessCallback.INSTANCE);
        }
    }

    /**
     * One shared instance serves every period's request; super(2) declares the function's two
     * arguments.
     */
    public static final class UnlimitedAccessCallback extends Lambda<Unit> implements Function2<Boolean, UnlimitedAccess, Unit> {
        public static final UnlimitedAccessCallback INSTANCE = new UnlimitedAccessCallback();

        // the query result is not used here
        public void handleUnlimitedAccess(boolean success, UnlimitedAccess response) {
        }

        @Override
        public Unit invoke(Boolean success, UnlimitedAccess response) {
            handleUnlimitedAccess(success, response);
            return Unit.INSTANCE;
        }

        public UnlimitedAccessCallback() {
            super(2);
        }
    }
}
