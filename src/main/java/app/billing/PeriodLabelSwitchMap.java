/*
 * Gives each Recurrence ordinal a case number: WEEKLY 1, MONTHLY 2, QUARTERLY 3, YEARLY 4. Any
 * other constant stays 0.
 */
package app.billing;

import app.model.Recurrence;

public final class PeriodLabelSwitchMap {
    public static final int[] $EnumSwitchMapping$0;

    static {
        int[] mapping = new int[Recurrence.values().length];
        $EnumSwitchMapping$0 = mapping;
        mapping[Recurrence.WEEKLY.ordinal()] = 1;
        mapping[Recurrence.MONTHLY.ordinal()] = 2;
        mapping[Recurrence.QUARTERLY.ordinal()] = 3;
        mapping[Recurrence.YEARLY.ordinal()] = 4;
    }
}
