/*
 * Precomputes lookup tables that turn an enum constant into a small case number for a switch: each
 * array is indexed by the constant's ordinal and holds 1, 2 or 3. The numbers come from these
 * assignments, not from declaration order, so reordering an enum does not change which case a
 * constant reaches. A constant not assigned in a table keeps the default 0, a value no table
 * assigns. All tables are filled once, in the static initializer.
 */
package app.tarot.mapping;

import app.ui.events.SwipeGestureDetector;

import com.mivelor.zodiac.view.activity.module.TarotActivity;

// Ordinal-to-case tables used by the when-expressions over these enums.
public final class EnumSwitchMappings {
    /**
     * Swipe directions: LEFT reads case 1 and RIGHT reads case 2; any other direction the enum may
     * have reads 0.
     */
    public static final int[] $EnumSwitchMapping$0 = new int[SwipeGestureDetector.SwipeDirection.values().length];
    /**
     * Tables 1 to 4 share one numbering for Position (CENTER 1, RIGHT 2, LEFT 3) but are separate
     * arrays, so editing one leaves the others unchanged.
     */
    public static final int[] $EnumSwitchMapping$1;
    public static final int[] $EnumSwitchMapping$2;
    public static final int[] $EnumSwitchMapping$3;
    public static final int[] $EnumSwitchMapping$4;
    public static final int[] $EnumSwitchMapping$5;
    public static final int[] $EnumSwitchMapping$6;
    public static final int[] $EnumSwitchMapping$7;
    public static final int[] $EnumSwitchMapping$8;
    public static final int[] $EnumSwitchMapping$9;
    public static final int[] $EnumSwitchMapping$10;

    static {
        $EnumSwitchMapping$0[SwipeGestureDetector.SwipeDirection.LEFT.ordinal()] = 1;
        $EnumSwitchMapping$0[SwipeGestureDetector.SwipeDirection.RIGHT.ordinal()] = 2;
        $EnumSwitchMapping$1 = new int[TarotActivity.Position.values().length];
        $EnumSwitchMapping$1[TarotActivity.Position.CENTER.ordinal()] = 1;
        $EnumSwitchMapping$1[TarotActivity.Position.RIGHT.ordinal()] = 2;
        $EnumSwitchMapping$1[TarotActivity.Position.LEFT.ordinal()] = 3;
        $EnumSwitchMapping$2 = new int[TarotActivity.Position.values().length];
        $EnumSwitchMapping$2[TarotActivity.Position.CENTER.ordinal()] = 1;
        $EnumSwitchMapping$2[TarotActivity.Position.RIGHT.ordinal()] = 2;
        $EnumSwitchMapping$2[TarotActivity.Position.LEFT.ordinal()] = 3;
        $EnumSwitchMapping$3 = new int[TarotActivity.Position.values().length];
        $EnumSwitchMapping$3[TarotActivity.Position.CENTER.ordinal()] = 1;
        $EnumSwitchMapping$3[TarotActivity.Position.RIGHT.ordinal()] = 2;
        $EnumSwitchMapping$3[TarotActivity.Position.LEFT.ordinal()] = 3;
        $EnumSwitchMapping$4 = new int[TarotActivity.Position.values().length];
        $EnumSwitchMapping$4[TarotActivity.Position.CENTER.ordinal()] = 1;
        $EnumSwitchMapping$4[TarotActivity.Position.RIGHT.ordinal()] = 2;
        $EnumSwitchMapping$4[TarotActivity.Position.LEFT.ordinal()] = 3;
        // Tables 5 to 7 swap the last two cases, so LEFT is 2 and RIGHT is 3. For LEFT, table 1
        // gives 3 while table 5 gives 2, so a switch reading one table must use that table's
        // numbers.
        $EnumSwitchMapping$5 = new int[TarotActivity.Position.values().length];
        $EnumSwitchMapping$5[TarotActivity.Position.CENTER.ordinal()] = 1;
        $EnumSwitchMapping$5[TarotActivity.Position.LEFT.ordinal()] = 2;
        $EnumSwitchMapping$5[TarotActivity.Position.RIGHT.ordinal()] = 3;
        $EnumSwitchMapping$6 = new int[TarotActivity.Position.values().length];
        $EnumSwitchMapping$6[TarotActivity.Position.CENTER.ordinal()] = 1;
        $EnumSwitchMapping$6[TarotActivity.Position.LEFT.ordinal()] = 2;
        $EnumSwitchMapping$6[TarotActivity.Position.RIGHT.ordinal()] = 3;
        $EnumSwitchMapping$7 = new int[TarotActivity.Position.values().length];
        $EnumSwitchMapping$7[TarotActivity.Position.CENTER.ordinal()] = 1;
        $EnumSwitchMapping$7[TarotActivity.Position.LEFT.ordinal()] = 2;
        $EnumSwitchMapping$7[TarotActivity.Position.RIGHT.ordinal()] = 3;
        // Dimension table 8 numbers FORTUNE 1, LOVE 2 and CAREER 3.
        $EnumSwitchMapping$8 = new int[TarotActivity.Dimension.values().length];
        $EnumSwitchMapping$8[TarotActivity.Dimension.FORTUNE.ordinal()] = 1;
        $EnumSwitchMapping$8[TarotActivity.Dimension.LOVE.ordinal()] = 2;
        $EnumSwitchMapping$8[TarotActivity.Dimension.CAREER.ordinal()] = 3;
        // Tables 9 and 10 put CAREER before LOVE, so CAREER reads 2 here but 3 in table 8.
        $EnumSwitchMapping$9 = new int[TarotActivity.Dimension.values().length];
        $EnumSwitchMapping$9[TarotActivity.Dimension.FORTUNE.ordinal()] = 1;
        $EnumSwitchMapping$9[TarotActivity.Dimension.CAREER.ordinal()] = 2;
        $EnumSwitchMapping$9[TarotActivity.Dimension.LOVE.ordinal()] = 3;
        $EnumSwitchMapping$10 = new int[TarotActivity.Dimension.values().length];
        $EnumSwitchMapping$10[TarotActivity.Dimension.FORTUNE.ordinal()] = 1;
        $EnumSwitchMapping$10[TarotActivity.Dimension.CAREER.ordinal()] = 2;
        $EnumSwitchMapping$10[TarotActivity.Dimension.LOVE.ordinal()] = 3;
    }
}
