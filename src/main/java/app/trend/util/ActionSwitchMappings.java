/*
 * Tables indexed by enum ordinal that turn Deletion and Action constants into small case numbers.
 * Each array is sized to its whole enum, so a constant not assigned here reads as 0.
 */
package app.trend.util;

import com.mivelor.zodiac.model.trend.Action;
import com.mivelor.zodiac.model.trend.Deletion;

// Switch tables mapping Deletion and Action constants to case numbers.
public final class ActionSwitchMappings {

    public static final int[] $EnumSwitchMapping$0 = new int[Deletion.values().length];
    public static final int[] $EnumSwitchMapping$1;

    static {
        $EnumSwitchMapping$0[Deletion.USER.ordinal()] = 1;
        $EnumSwitchMapping$0[Deletion.REPORT.ordinal()] = 2;
        $EnumSwitchMapping$0[Deletion.SYSTEM.ordinal()] = 3;
        $EnumSwitchMapping$0[Deletion.NONE.ordinal()] = 4;
        // This table is filled after the Deletion table. Action constants other than REPORT and
        // DELETE stay 0.
        $EnumSwitchMapping$1 = new int[Action.values().length];
        $EnumSwitchMapping$1[Action.REPORT.ordinal()] = 1;
        $EnumSwitchMapping$1[Action.DELETE.ordinal()] = 2;
    }

}
