package app.dao;

import app.trend.util.draft.TrendSource;

// ordinal-to-branch tables used by switches over TrendSource
public final class TrendListMapping {
    /**
     * Both tables are sized from values().length and indexed by ordinal, so TrendSource can be
     * reordered or extended. Unlisted entries stay 0.
     */
    public static final int[] $EnumSwitchMapping$0 = new int[TrendSource.values().length];
    public static final int[] $EnumSwitchMapping$1;

    static {
        $EnumSwitchMapping$0[TrendSource.OWNED.ordinal()] = 1;
        $EnumSwitchMapping$0[TrendSource.LIKED.ordinal()] = 2;
        $EnumSwitchMapping$1 = new int[TrendSource.values().length];
        $EnumSwitchMapping$1[TrendSource.OWNED.ordinal()] = 1;
        $EnumSwitchMapping$1[TrendSource.LIKED.ordinal()] = 2;
    }
}
