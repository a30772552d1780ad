package app.switchmap;

import app.model.TextSize;

/**
 * Ordinal-to-case tables for switches over {@link TextSize}.
 */
public final class ImageSizeMap{
    /**
     * Four identical tables: NORMAL 1, LARGE 2, XLARGE 3. A new TextSize constant gets a slot
     * from values().length but reads 0 until it is listed in each table.
     */
    public static final int[] $EnumSwitchMapping$0 = new int[TextSize.values().length];
    public static final int[] $EnumSwitchMapping$1;
    public static final int[] $EnumSwitchMapping$2;
    public static final int[] $EnumSwitchMapping$3;

    static {
        $EnumSwitchMapping$0[TextSize.NORMAL.ordinal()] = 1;
        $EnumSwitchMapping$0[TextSize.LARGE.ordinal()] = 2;
        $EnumSwitchMapping$0[TextSize.XLARGE.ordinal()] = 3;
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
