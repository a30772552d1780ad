/*
 * Holds four identical lookup arrays, filled once in the static initializer when the class is
 * first used. Each array is indexed by a TextSize ordinal and maps NORMAL, LARGE and XLARGE to 1,
 * 2 and 3.
 */
package app.comment.ui;

import app.model.TextSize;

// Ordinal-to-case tables for the switches over TextSize in ArticleHolder.
public final class ArticleSizeMap {
    public static final int[] $EnumSwitchMapping$0 = new int[TextSize.values().length];
    public static final int[] $EnumSwitchMapping$1;
    public static final int[] $EnumSwitchMapping$2;
    public static final int[] $EnumSwitchMapping$3;

    static {
        $EnumSwitchMapping$0[TextSize.NORMAL.ordinal()] = 1;
        $EnumSwitchMapping$0[TextSize.LARGE.ordinal()] = 2;
        $EnumSwitchMapping$0[TextSize.XLARGE.ordinal()] = 3;
        // Only the first array is created at its declaration. The other three final arrays get
        // their storage here, before their entries are written.
        $EnumSwitchMapping$1 = new int[TextSize.values().length];
        $EnumSwitchMapping$1[TextSize.NORMAL.ordinal()] = 1;
        $EnumSwitchMapping$1[TextSize.LARGE.ordinal()] = 2;
        $EnumSwitchMapping$1[TextSize.XLARGE.ordinal()] = 3;
        $EnumSwitchMapping$2 = new int[TextSize.values().length];
        $EnumSwitchMapping$2[TextSize.NORMAL.ordinal()] = 1;
        $EnumSwitchMapping$2[TextSize.LARGE.ordinal()] = 2;
        $EnumSwitchMapping$2[TextSize.XLARGE.ordinal()] = 3;
        $EnumSwitchMapping$3 = new int[TextSize.values().length];
        $EnumSwitchMapping$3[TextSize.NORMAL.ordinal()] = 1;
        $EnumSwitchMapping$3[TextSize.LARGE.ordinal()] = 2;
        $EnumSwitchMapping$3[TextSize.XLARGE.ordinal()] = 3;
    }
}
