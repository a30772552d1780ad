/*
 * Two identical arrays indexed by TextSize ordinal, filled once on first use of the class. NORMAL,
 * LARGE and XLARGE map to 1, 2 and 3, and any other slot stays 0.
 */
package app.comment.ui;

import app.model.TextSize;

// Ordinal-to-case tables for switches over TextSize.
public final class ThemeSizeMap {
    public static final int[] $EnumSwitchMapping$0 = new int[TextSize.values().length];
    public static final int[] $EnumSwitchMapping$1;

    static {
        $EnumSwitchMapping$0[TextSize.NORMAL.ordinal()] = 1;
        $EnumSwitchMapping$0[TextSize.LARGE.ordinal()] = 2;
        $EnumSwitchMapping$0[TextSize.XLARGE.ordinal()] = 3;
        $EnumSwitchMapping$1 = new int[TextSize.values().length];
        $EnumSwitchMapping$1[TextSize.NORMAL.ordinal()] = 1;
        $EnumSwitchMapping$1[TextSize.LARGE.ordinal()] = 2;
        $EnumSwitchMapping$1[TextSize.XLARGE.ordinal()] = 3;
    }
}
