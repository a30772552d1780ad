/*
 * Fourteen lookup tables indexed by ordinal, all filled once in the static initializer. The first
 * maps scan modes, giving 1 for PHOTO and 2 for DIY. The other thirteen are identical Hand tables
 * that give 1 for DOMINANT and 2 for PASSIVE.
 */
package app.palm;

import com.mivelor.zodiac.view.activity.palm.fragment.ScanFragment;

// switch tables for the scan mode and Hand
public final class ScanModeMappings {
    /**
     * Sized to every ScanMode constant; any mode other than PHOTO and DIY keeps the default 0.
     */
    public static final int[] $EnumSwitchMapping$0 = new int[ScanFragment.ScanMode.values().length];
    /**
     * Assigned in the static block after table 0 is filled. Tables 1 through 13 are separate
     * arrays, so changing one leaves the others alone.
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

    static {
        // Entries are set by ordinal lookup, so reordering the ScanMode constants still keeps
        // PHOTO at 1 and DIY at 2.
        $EnumSwitchMapping$0[ScanFragment.ScanMode.PHOTO.ordinal()] = 1;
        $EnumSwitchMapping$0[ScanFragment.ScanMode.DIY.ordinal()] = 2;
        // Every Hand table repeats the same two entries; a new Hand constant would read 0 in each
        // table until it is set here.
        $EnumSwitchMapping$1 = new int[Hand.values().length];
        $EnumSwitchMapping$1[Hand.DOMINANT.ordinal()] = 1;
        $EnumSwitchMapping$1[Hand.PASSIVE.ordinal()] = 2;
        $EnumSwitchMapping$2 = new int[Hand.values().length];
        $EnumSwitchMapping$2[Hand.DOMINANT.ordinal()] = 1;
        $EnumSwitchMapping$2[Hand.PASSIVE.ordinal()] = 2;
        $EnumSwitchMapping$3 = new int[Hand.values().length];
        $EnumSwitchMapping$3[Hand.DOMINANT.ordinal()] = 1;
        $EnumSwitchMapping$3[Hand.PASSIVE.ordinal()] = 2;
        $EnumSwitchMapping$4 = new int[Hand.values().length];
        $EnumSwitchMapping$4[Hand.DOMINANT.ordinal()] = 1;
        $EnumSwitchMapping$4[Hand.PASSIVE.ordinal()] = 2;
        $EnumSwitchMapping$5 = new int[Hand.values().length];
        $EnumSwitchMapping$5[Hand.DOMINANT.ordinal()] = 1;
        $EnumSwitchMapping$5[Hand.PASSIVE.ordinal()] = 2;
        $EnumSwitchMapping$6 = new int[Hand.values().length];
        $EnumSwitchMapping$6[Hand.DOMINANT.ordinal()] = 1;
        $EnumSwitchMapping$6[Hand.PASSIVE.ordinal()] = 2;
        $EnumSwitchMapping$7 = new int[Hand.values().length];
        $EnumSwitchMapping$7[Hand.DOMINANT.ordinal()] = 1;
        $EnumSwitchMapping$7[Hand.PASSIVE.ordinal()] = 2;
        $EnumSwitchMapping$8 = new int[Hand.values().length];
        $EnumSwitchMapping$8[Hand.DOMINANT.ordinal()] = 1;
        $EnumSwitchMapping$8[Hand.PASSIVE.ordinal()] = 2;
        $EnumSwitchMapping$9 = new int[Hand.values().length];
        $EnumSwitchMapping$9[Hand.DOMINANT.ordinal()] = 1;
        $EnumSwitchMapping$9[Hand.PASSIVE.ordinal()] = 2;
        $EnumSwitchMapping$10 = new int[Hand.values().length];
        $EnumSwitchMapping$10[Hand.DOMINANT.ordinal()] = 1;
        $EnumSwitchMapping$10[Hand.PASSIVE.ordinal()] = 2;
        $EnumSwitchMapping$11 = new int[Hand.values().length];
        $EnumSwitchMapping$11[Hand.DOMINANT.ordinal()] = 1;
        $EnumSwitchMapping$11[Hand.PASSIVE.ordinal()] = 2;
        $EnumSwitchMapping$12 = new int[Hand.values().length];
        $EnumSwitchMapping$12[Hand.DOMINANT.ordinal()] = 1;
        $EnumSwitchMapping$12[Hand.PASSIVE.ordinal()] = 2;
        $EnumSwitchMapping$13 = new int[Hand.values().length];
        $EnumSwitchMapping$13[Hand.DOMINANT.ordinal()] = 1;
        $EnumSwitchMapping$13[Hand.PASSIVE.ordinal()] = 2;
    }
}
