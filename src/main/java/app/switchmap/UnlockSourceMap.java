/*
 * Two tables: RestrictionLevel FREE, REWARD and BILLING read 1 to 3, and eight PurchaseState
 * constants read 1 to 8. Anything unlisted reads 0.
 */
package app.switchmap;

import app.billing.PurchaseState;
import app.analytics.RestrictionManager;

/**
 * Ordinal-to-case tables for switches over {@link RestrictionManager.RestrictionLevel} and {@link PurchaseState}.
 */
public final class UnlockSourceMap{
    public static final int[] $EnumSwitchMapping$0 = new int[RestrictionManager.RestrictionLevel.values().length];
    public static final int[] $EnumSwitchMapping$1;

    static {
        $EnumSwitchMapping$0[RestrictionManager.RestrictionLevel.FREE.ordinal()] = 1;
        $EnumSwitchMapping$0[RestrictionManager.RestrictionLevel.REWARD.ordinal()] = 2;
        $EnumSwitchMapping$0[RestrictionManager.RestrictionLevel.BILLING.ordinal()] = 3;
        // This PurchaseState order differs from PurchaseStateMap. VERIFIED reads 4 here but 5
        // there, and LOADING_REWARD_AD reads 8 here but 4 there, so the numbers cannot be swapped
        // between the two tables.
        $EnumSwitchMapping$1 = new int[PurchaseState.values().length];
        $EnumSwitchMapping$1[PurchaseState.NOT_STARTED.ordinal()] = 1;
        $EnumSwitchMapping$1[PurchaseState.STARTED.ordinal()] = 2;
        $EnumSwitchMapping$1[PurchaseState.PAID.ordinal()] = 3;
        $EnumSwitchMapping$1[PurchaseState.VERIFIED.ordinal()] = 4;
        $EnumSwitchMapping$1[PurchaseState.PENDING.ordinal()] = 5;
        $EnumSwitchMapping$1[PurchaseState.ACKNOWLEDGED.ordinal()] = 6;
        $EnumSwitchMapping$1[PurchaseState.FAILED.ordinal()] = 7;
        $EnumSwitchMapping$1[PurchaseState.LOADING_REWARD_AD.ordinal()] = 8;
    }
}
