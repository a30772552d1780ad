/*
 * Gson maps "user", "report", "system" and "none", in lower or upper case, to these four deletion
 * kinds.
 */
package com.mivelor.zodiac.model.trend;

import com.google.gson.annotations.SerializedName;

public enum Deletion {
    @SerializedName(value = "user", alternate = "USER")
    USER,
    @SerializedName(value = "report", alternate = "REPORT")
    REPORT,
    @SerializedName(value = "system", alternate = "SYSTEM")
    SYSTEM,
    @SerializedName(value = "none", alternate = "NONE")
    NONE
}
