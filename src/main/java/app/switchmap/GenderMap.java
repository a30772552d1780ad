/*
 * Two tables number the same four Gender constants 1 to 4, each in a different order.
 */
package app.switchmap;

import app.model.Gender;

/**
 * Ordinal-to-case tables for switches over {@link Gender}.
 */
public final class GenderMap{
    public static final int[] $EnumSwitchMapping$0 = new int[Gender.values().length];
    public static final int[] $EnumSwitchMapping$1;

    static {
        $EnumSwitchMapping$0[Gender.MALE.ordinal()] = 1;
        $EnumSwitchMapping$0[Gender.FEMALE.ordinal()] = 2;
        $EnumSwitchMapping$0[Gender.CUSTOM.ordinal()] = 3;
        $EnumSwitchMapping$0[Gender.UNKNOWN.ordinal()] = 4;
        $EnumSwitchMapping$1 = new int[Gender.values().length];
        // FEMALE and MALE swap places relative to the first table: MALE reads 1 there and 2 here,
        // so the same case number means a different gender in each table.
        $EnumSwitchMapping$1[Gender.FEMALE.ordinal()] = 1;
        $EnumSwitchMapping$1[Gender.MALE.ordinal()] = 2;
        $EnumSwitchMapping$1[Gender.CUSTOM.ordinal()] = 3;
        $EnumSwitchMapping$1[Gender.UNKNOWN.ordinal()] = 4;
    }
}
