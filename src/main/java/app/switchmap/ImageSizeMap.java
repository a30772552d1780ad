package app.switchmap;

import app.horoscope.core.model.ImageSize;

/**
 * Ordinal-to-case tables for switches over {@link ImageSize}.
 */
public final class ImageSizeMap{
    /**
     * Four identical tables: NORMAL 1, LARGE 2, XLARGE 3. A new ImageSize constant gets a slot
     * from values().length but reads 0 until it is listed in each table.
     */
    public static final int[] $EnumSwitchMapping$0 = new int[ImageSize.values().length];
    public static final int[] $EnumSwitchMapping$1;
    public static final int[] $EnumSwitchMapping$2;
    public static final int[] $EnumSwitchMapping$3;

    static {
        $EnumSwitchMapping$0[ImageSize.NORMAL.ordinal()] = 1;
        $EnumSwitchMapping$0[ImageSize.LARGE.ordinal()] = 2;
        $EnumSwitchMapping$0[ImageSize.XLARGE.ordinal()] = 3;
        $EnumSwitchMapping$1 = new int[ImageSize.values().length];
        $EnumSwitchMapping$1[ImageSize.NORMAL.ordinal()] = 1;
        $EnumSwitchMapping$1[ImageSize.LARGE.ordinal()] = 2;
        $EnumSwitchMapping$1[ImageSize.XLARGE.ordinal()] = 3;
        $EnumSwitchMapping$2 = new int[ImageSize.values().length];
        $EnumSwitchMapping$2[ImageSize.NORMAL.ordinal()] = 1;
        $EnumSwitchMapping$2[ImageSize.LARGE.ordinal()] = 2;
        $EnumSwitchMapping$2[ImageSize.XLARGE.ordinal()] = 3;
        $EnumSwitchMapping$3 = new int[ImageSize.values().length];
        $EnumSwitchMapping$3[ImageSize.NORMAL.ordinal()] = 1;
        $EnumSwitchMapping$3[ImageSize.LARGE.ordinal()] = 2;
        $EnumSwitchMapping$3[ImageSize.XLARGE.ordinal()] = 3;
    }
}
