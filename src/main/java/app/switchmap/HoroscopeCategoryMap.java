package app.switchmap;

import app.horoscope.core.model.HoroscopeCategory;
import app.horoscope.core.model.ImageSize;

/**
 * Ordinal-to-case tables for switches over {@link HoroscopeCategory} and {@link ImageSize}.
 */
public final class HoroscopeCategoryMap{
    /**
     * Indexed by ordinal. Case numbers 1 to 5 follow the order listed here, which need not match
     * declaration order. Any category not listed reads 0.
     */
    public static final int[] $EnumSwitchMapping$0 = new int[HoroscopeCategory.values().length];
    public static final int[] $EnumSwitchMapping$1;
    public static final int[] $EnumSwitchMapping$2;
    public static final int[] $EnumSwitchMapping$3;

    static {
        $EnumSwitchMapping$0[HoroscopeCategory.LOVE.ordinal()] = 1;
        $EnumSwitchMapping$0[HoroscopeCategory.WELLNESS.ordinal()] = 2;
        $EnumSwitchMapping$0[HoroscopeCategory.CAREER.ordinal()] = 3;
        $EnumSwitchMapping$0[HoroscopeCategory.PLANETS.ordinal()] = 4;
        $EnumSwitchMapping$0[HoroscopeCategory.MONEY.ordinal()] = 5;
        // The three ImageSize tables below are identical, and each is its own array.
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
