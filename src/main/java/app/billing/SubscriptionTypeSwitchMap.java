/*
 * Keeps three tables from BillingHelper.ProductType ordinals to case numbers. The first two give
 * SUB 1, WISH 2 and UNLIMITED_ACCESS 3. Constants not listed stay 0.
 */
package app.billing;

public final class SubscriptionTypeSwitchMap {
    public static final int[] $EnumSwitchMapping$0;
    public static final int[] $EnumSwitchMapping$1;
    public static final int[] $EnumSwitchMapping$2;

    static {
        int[] mapping = new int[BillingHelper.ProductType.values().length];
        $EnumSwitchMapping$0 = mapping;
        mapping[BillingHelper.ProductType.SUB.ordinal()] = 1;
        mapping[BillingHelper.ProductType.WISH.ordinal()] = 2;
        mapping[BillingHelper.ProductType.UNLIMITED_ACCESS.ordinal()] = 3;
        int[] secondMapping = new int[BillingHelper.ProductType.values().length];
        $EnumSwitchMapping$1 = secondMapping;
        secondMapping[BillingHelper.ProductType.SUB.ordinal()] = 1;
        secondMapping[BillingHelper.ProductType.WISH.ordinal()] = 2;
        secondMapping[BillingHelper.ProductType.UNLIMITED_ACCESS.ordinal()] = 3;
        // This order differs from the first two tables (UNLIMITED_ACCESS 2, WISH 3), so this table
        // must stay paired with its own switch.
        int[] thirdMapping = new int[BillingHelper.ProductType.values().length];
        $EnumSwitchMapping$2 = thirdMapping;
        thirdMapping[BillingHelper.ProductType.SUB.ordinal()] = 1;
        thirdMapping[BillingHelper.ProductType.UNLIMITED_ACCESS.ordinal()] = 2;
        thirdMapping[BillingHelper.ProductType.WISH.ordinal()] = 3;
    }
}
