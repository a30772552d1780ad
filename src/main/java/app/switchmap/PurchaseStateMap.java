/*
 * One table numbers eight PurchaseState constants 1 to 8 in the order listed, and any other
 * constant reads 0.
 */
package app.switchmap;

import app.billing.PurchaseState;

/**
 * Ordinal-to-case table for switches over {@link PurchaseState}.
 */
public final class PurchaseStateMap{
    /**
     * Sized by values().length, so every ordinal is an in-range index.
     */
    public static final int[] $EnumSwitchMapping$0 = new int[PurchaseState.values().length];

    static {
        $EnumSwitchMapping$0[PurchaseState.NOT_STARTED.ordinal()] = 1;
        $EnumSwitchMapping$0[PurchaseState.STARTED.ordinal()] = 2;
        $EnumSwitchMapping$0[PurchaseState.PAID.ordinal()] = 3;
        // LOADING_REWARD_AD reads 4 here, while UnlockSourceMap's PurchaseState table gives it 8.
        $EnumSwitchMapping$0[PurchaseState.LOADING_REWARD_AD.ordinal()] = 4;
        $EnumSwitchMapping$0[PurchaseState.VERIFIED.ordinal()] = 5;
        $EnumSwitchMapping$0[PurchaseState.PENDING.ordinal()] = 6;
        $EnumSwitchMapping$0[PurchaseState.ACKNOWLEDGED.ordinal()] = 7;
        $EnumSwitchMapping$0[PurchaseState.FAILED.ordinal()] = 8;
    }
}
