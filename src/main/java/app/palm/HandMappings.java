/*
 * Lookup table indexed by Hand ordinal, giving 1 for DOMINANT and 2 for PASSIVE.
 */
package app.palm;

// switch table for Hand
public final class HandMappings {
    public static final int[] $EnumSwitchMapping$0 = new int[Hand.values().length];

    static {
        $EnumSwitchMapping$0[Hand.DOMINANT.ordinal()] = 1;
        $EnumSwitchMapping$0[Hand.PASSIVE.ordinal()] = 2;
    }
}
