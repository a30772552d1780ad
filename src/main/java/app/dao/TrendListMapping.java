package app.dao;

import app.ui.main.list.filter.ListFilter;

// ordinal-to-branch tables used by switches over ListFilter
public final class TrendListMapping {
    /**
     * Both tables are sized from values().length and indexed by ordinal, so ListFilter can be
     * reordered or extended. Unlisted entries stay 0.
     */
    public static final int[] $EnumSwitchMapping$0 = new int[ListFilter.values().length];
    public static final int[] $EnumSwitchMapping$1;

    static {
        $EnumSwitchMapping$0[ListFilter.OWNED.ordinal()] = 1;
        $EnumSwitchMapping$0[ListFilter.LIKED.ordinal()] = 2;
        $EnumSwitchMapping$1 = new int[ListFilter.values().length];
        $EnumSwitchMapping$1[ListFilter.OWNED.ordinal()] = 1;
        $EnumSwitchMapping$1[ListFilter.LIKED.ordinal()] = 2;
    }
}
