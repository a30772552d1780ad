/*
 * Violation reasons that ReportSubmitter attaches to a report. Gson reads them from lower-case
 * names or upper-case alternates, and getLabel gives each one a display text.
 */
package app.model;

import com.google.gson.annotations.SerializedName;

import kotlin.NoWhenBranchMatchedException;

public enum ReportReason {
    @SerializedName(value = "spam", alternate = "SPAM") SPAM,
    @SerializedName(value = "pornography", alternate = "PORNOGRAPHY") PORNOGRAPHY,
    @SerializedName(value = "violence", alternate = "VIOLENCE") VIOLENCE,
    @SerializedName(value = "terrorism", alternate = "TERRORISM") TERRORISM,
    @SerializedName(value = "infringement", alternate = "INFRINGEMENT") INFRINGEMENT,
    @SerializedName(value = "drugs", alternate = "DRUGS") DRUGS,
    @SerializedName(value = "suicide", alternate = "SUICIDE") SUICIDE;

    /**
     * Each of the seven constants has its own case, so the default branch only throws for a
     * constant added without a label. These labels are not what gets sent: ReportSubmitter joins
     * the constant names.
     */
    public final String getLabel() {
        switch (this) {
            case TERRORISM:
                return "Terrorism";
            case VIOLENCE:
                return "Violence";
            case PORNOGRAPHY:
                return "Nudity or pornography";
            case INFRINGEMENT:
                return "IP infringement";
            case DRUGS:
                return "Drugs";
            case SUICIDE:
                return "Suicide or self-injury";
            case SPAM:
                return "Spam";
            default:
                throw new NoWhenBranchMatchedException();
        }
    }
}
