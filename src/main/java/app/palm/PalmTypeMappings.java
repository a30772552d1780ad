/*
 * Two identical lookup tables indexed by PalmType ordinal, each giving 1 for HEART, 2 for HEAD and
 * 3 for LIFE.
 */
package app.palm;

// switch tables for PalmType
public final class PalmTypeMappings {
    public static final int[] $EnumSwitchMapping$0 = new int[PalmType.values().length];
    public static final int[] $EnumSwitchMapping$1;

    static {
        $EnumSwitchMapping$0[PalmType.HEART.ordinal()] = 1;
        $EnumSwitchMapping$0[PalmType.HEAD.ordinal()] = 2;
        $EnumSwitchMapping$0[PalmType.LIFE.ordinal()] = 3;
        // Created in the static block after the first table is filled; it is a separate array from
        // the first.
        $EnumSwitchMapping$1 = new int[PalmType.values().length];
        $EnumSwitchMapping$1[PalmType.HEART.ordinal()] = 1;
        $EnumSwitchMapping$1[PalmType.HEAD.ordinal()] = 2;
        $EnumSwitchMapping$1[PalmType.LIFE.ordinal()] = 3;
    }
}
