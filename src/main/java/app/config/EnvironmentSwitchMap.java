/*
 * Maps Environment ordinals to case numbers, DEV 1, STA 2 and PROD 3, for AppConfig's URL
 * selection. The three tables are built the same way and hold identical values. AppConfig reads
 * only the first one. Each array is sized from values().length, so any ordinal is a valid index. A
 * constant without an entry reads 0, which sends AppConfig to its throwing branch.
 */
package app.config;

public final class EnvironmentSwitchMap {
    public static final int[] $EnumSwitchMapping$0;
    public static final int[] $EnumSwitchMapping$1;
    public static final int[] $EnumSwitchMapping$2;

    static {
        // Filled when this class first loads, which happens during AppConfig's static block on its
        // first read of a table.
        int[] iArr = new int[AppConfig.Environment.values().length];
        $EnumSwitchMapping$0 = iArr;
        iArr[AppConfig.Environment.DEV.ordinal()] = 1;
        iArr[AppConfig.Environment.STA.ordinal()] = 2;
        iArr[AppConfig.Environment.PROD.ordinal()] = 3;
        int[] iArr2 = new int[AppConfig.Environment.values().length];
        $EnumSwitchMapping$1 = iArr2;
        iArr2[AppConfig.Environment.DEV.ordinal()] = 1;
        iArr2[AppConfig.Environment.STA.ordinal()] = 2;
        iArr2[AppConfig.Environment.PROD.ordinal()] = 3;
        int[] iArr3 = new int[AppConfig.Environment.values().length];
        $EnumSwitchMapping$2 = iArr3;
        iArr3[AppConfig.Environment.DEV.ordinal()] = 1;
        iArr3[AppConfig.Environment.STA.ordinal()] = 2;
        iArr3[AppConfig.Environment.PROD.ordinal()] = 3;
    }
}
