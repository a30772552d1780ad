/*
 * Maps each AdChoicePosition ordinal to a case number, TOP_LEFT 1 through BOTTOM_RIGHT 4, for
 * switches on that enum; a position not listed stays 0.
 */
package app.ads.nativead;

import ads.core.AdChoicePosition;

public final class AdPositionSwitchMap {
    public static final int[] $EnumSwitchMapping$0;

    static {
        int[] iArr = new int[AdChoicePosition.values().length];
        $EnumSwitchMapping$0 = iArr;
        iArr[AdChoicePosition.TOP_LEFT.ordinal()] = 1;
        iArr[AdChoicePosition.TOP_RIGHT.ordinal()] = 2;
        iArr[AdChoicePosition.BOTTOM_LEFT.ordinal()] = 3;
        iArr[AdChoicePosition.BOTTOM_RIGHT.ordinal()] = 4;
    }
}
