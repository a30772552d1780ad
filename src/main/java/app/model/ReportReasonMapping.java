/*
 * Gives each ReportReason ordinal a branch number from 1 to 7. The order matches neither the
 * declaration nor getLabel's cases, so entries must be looked up by ordinal. Constants that are
 * not listed read 0.
 */
package app.model;

// ordinal-to-branch table used by switches over ReportReason
public final class ReportReasonMapping {
    public static final int[] $EnumSwitchMapping$0 = new int[ReportReason.values().length];

    static {
        $EnumSwitchMapping$0[ReportReason.VIOLENCE.ordinal()] = 1;
        $EnumSwitchMapping$0[ReportReason.TERRORISM.ordinal()] = 2;
        $EnumSwitchMapping$0[ReportReason.INFRINGEMENT.ordinal()] = 3;
        $EnumSwitchMapping$0[ReportReason.DRUGS.ordinal()] = 4;
        $EnumSwitchMapping$0[ReportReason.SUICIDE.ordinal()] = 5;
        $EnumSwitchMapping$0[ReportReason.SPAM.ordinal()] = 6;
        $EnumSwitchMapping$0[ReportReason.PORNOGRAPHY.ordinal()] = 7;
    }
}
