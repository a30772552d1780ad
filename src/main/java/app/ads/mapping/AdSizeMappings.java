/*
 * Holds fifteen lookup tables that turn an AdLayout.Size into a small case number a switch can
 * branch on. Each table is an int array sized to the count of Size constants and indexed by a
 * constant's ordinal. The static block fills every table once, when the class is loaded, so
 * readers need no setup call. Most tables send SMALL to 1 and LARGE to 2; tables 9 and 10 reverse
 * this. Any other Size constant keeps Java's default of 0, which matches no case number.
 */
package app.ads.mapping;

public final class AdSizeMappings
{
    /**
     * Sized from values().length rather than a fixed 2, so if a Size constant is added its ordinal
     * indexes a 0 slot instead of throwing ArrayIndexOutOfBoundsException.
     */
    public static final int[] $EnumSwitchMapping$0 = new int[AdLayout.Size.values().length];
    /**
     * These fields are final with no initializer, so Java requires the static block below to
     * assign each one exactly once.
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
    public static final int[] $EnumSwitchMapping$11;
    public static final int[] $EnumSwitchMapping$12;
    public static final int[] $EnumSwitchMapping$13;
    public static final int[] $EnumSwitchMapping$14;

    static {
        // Example: if SMALL has ordinal 0 and LARGE has ordinal 1, this table becomes {1, 2}. A
        // lookup of LARGE reads index 1 and yields case number 2.
        $EnumSwitchMapping$0[AdLayout.Size.SMALL.ordinal()] = 1;
        $EnumSwitchMapping$0[AdLayout.Size.LARGE.ordinal()] = 2;
        // Each later table is allocated just before its entries are written, all inside the static
        // block, so none is null once the class has loaded.
        $EnumSwitchMapping$1 = new int[AdLayout.Size.values().length];
        $EnumSwitchMapping$1[AdLayout.Size.SMALL.ordinal()] = 1;
        $EnumSwitchMapping$1[AdLayout.Size.LARGE.ordinal()] = 2;
        $EnumSwitchMapping$2 = new int[AdLayout.Size.values().length];
        $EnumSwitchMapping$2[AdLayout.Size.SMALL.ordinal()] = 1;
        $EnumSwitchMapping$2[AdLayout.Size.LARGE.ordinal()] = 2;
        $EnumSwitchMapping$3 = new int[AdLayout.Size.values().length];
        $EnumSwitchMapping$3[AdLayout.Size.SMALL.ordinal()] = 1;
        $EnumSwitchMapping$3[AdLayout.Size.LARGE.ordinal()] = 2;
        $EnumSwitchMapping$4 = new int[AdLayout.Size.values().length];
        $EnumSwitchMapping$4[AdLayout.Size.SMALL.ordinal()] = 1;
        $EnumSwitchMapping$4[AdLayout.Size.LARGE.ordinal()] = 2;
        $EnumSwitchMapping$5 = new int[AdLayout.Size.values().length];
        $EnumSwitchMapping$5[AdLayout.Size.SMALL.ordinal()] = 1;
        $EnumSwitchMapping$5[AdLayout.Size.LARGE.ordinal()] = 2;
        $EnumSwitchMapping$6 = new int[AdLayout.Size.values().length];
        $EnumSwitchMapping$6[AdLayout.Size.SMALL.ordinal()] = 1;
        $EnumSwitchMapping$6[AdLayout.Size.LARGE.ordinal()] = 2;
        $EnumSwitchMapping$7 = new int[AdLayout.Size.values().length];
        $EnumSwitchMapping$7[AdLayout.Size.SMALL.ordinal()] = 1;
        $EnumSwitchMapping$7[AdLayout.Size.LARGE.ordinal()] = 2;
        $EnumSwitchMapping$8 = new int[AdLayout.Size.values().length];
        $EnumSwitchMapping$8[AdLayout.Size.SMALL.ordinal()] = 1;
        $EnumSwitchMapping$8[AdLayout.Size.LARGE.ordinal()] = 2;
        $EnumSwitchMapping$9 = new int[AdLayout.Size.values().length];
        // Order reversed here: LARGE maps to 1 and SMALL to 2, so a switch reading this table has
        // LARGE as its first case. Swapping these values would send each size to the other's
        // branch.
        $EnumSwitchMapping$9[AdLayout.Size.LARGE.ordinal()] = 1;
        $EnumSwitchMapping$9[AdLayout.Size.SMALL.ordinal()] = 2;
        $EnumSwitchMapping$10 = new int[AdLayout.Size.values().length];
        // Same reversed order as table 9: LARGE is case 1 and SMALL is case 2.
        $EnumSwitchMapping$10[AdLayout.Size.LARGE.ordinal()] = 1;
        $EnumSwitchMapping$10[AdLayout.Size.SMALL.ordinal()] = 2;
        $EnumSwitchMapping$11 = new int[AdLayout.Size.values().length];
        // From here on the tables return to SMALL as 1 and LARGE as 2, like tables 0 to 8.
        $EnumSwitchMapping$11[AdLayout.Size.SMALL.ordinal()] = 1;
        $EnumSwitchMapping$11[AdLayout.Size.LARGE.ordinal()] = 2;
        $EnumSwitchMapping$12 = new int[AdLayout.Size.values().length];
        $EnumSwitchMapping$12[AdLayout.Size.SMALL.ordinal()] = 1;
        $EnumSwitchMapping$12[AdLayout.Size.LARGE.ordinal()] = 2;
        $EnumSwitchMapping$13 = new int[AdLayout.Size.values().length];
        $EnumSwitchMapping$13[AdLayout.Size.SMALL.ordinal()] = 1;
        $EnumSwitchMapping$13[AdLayout.Size.LARGE.ordinal()] = 2;
        $EnumSwitchMapping$14 = new int[AdLayout.Size.values().length];
        $EnumSwitchMapping$14[AdLayout.Size.SMALL.ordinal()] = 1;
        $EnumSwitchMapping$14[AdLayout.Size.LARGE.ordinal()] = 2;
    }
}
