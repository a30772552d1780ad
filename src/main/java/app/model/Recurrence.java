/*
 * Recurrence intervals from weekly to yearly, written by Gson in lower case and read in either
 * lower or upper case.
 */
package app.model;

import com.google.gson.annotations.SerializedName;

public enum Recurrence {
    @SerializedName(value = "weekly", alternate = "WEEKLY") WEEKLY,
    @SerializedName(value = "monthly", alternate = "MONTHLY") MONTHLY,
    @SerializedName(value = "quarterly", alternate = "QUARTERLY") QUARTERLY,
    @SerializedName(value = "yearly", alternate = "YEARLY") YEARLY
}
