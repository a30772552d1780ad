/*
 * Four ordinal-indexed tables: one numbers five TopicCategory constants and three number TextSize
 * constants. Any constant not listed reads 0, the default value in a new int array.
 */
package app.switchmap;

import app.model.TopicCategory;
import app.model.TextSize;

/**
 * Ordinal-to-case tables for switches over {@link TopicCategory} and {@link TextSize}.
 */
public final class HoroscopeCategoryMap{
    /**
     * This array is created by its initializer before the static block runs, because static
     * initializers execute in textual order. The other three arrays are created inside the block.
     */
    public static final int[] $EnumSwitchMapping$0 = new int[TopicCategory.values().length];
    public static final int[] $EnumSwitchMapping$1;
    public static final int[] $EnumSwitchMapping$2;
    public static final int[] $EnumSwitchMapping$3;

    static {
        // LOVE through MONEY read 1 to 5 in the order listed; for example, CAREER reads 3 whatever
        // its ordinal is.
        $EnumSwitchMapping$0[TopicCategory.LOVE.ordinal()] = 1;
        $EnumSwitchMapping$0[TopicCategory.WELLNESS.ordinal()] = 2;
        $EnumSwitchMapping$0[TopicCategory.CAREER.ordinal()] = 3;
        $EnumSwitchMapping$0[TopicCategory.PLANETS.ordinal()] = 4;
        $EnumSwitchMapping$0[TopicCategory.MONEY.ordinal()] = 5;
        // The three TextSize tables below are identical, and each is its own array.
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
