/*
 * Six horoscope periods, CHARACTERISTIC followed by TODAY through YEAR, each serialized by Gson as
 * its lower-case name and also read from the upper-case form.
 */
package app.model;

import com.google.gson.annotations.SerializedName;

public enum HoroscopePeriod {
    @SerializedName(value = "characteristic", alternate = "CHARACTERISTIC") CHARACTERISTIC,
    @SerializedName(value = "today", alternate = "TODAY") TODAY,
    @SerializedName(value = "tomorrow", alternate = "TOMORROW") TOMORROW,
    @SerializedName(value = "week", alternate = "WEEK") WEEK,
    @SerializedName(value = "month", alternate = "MONTH") MONTH,
    @SerializedName(value = "year", alternate = "YEAR") YEAR
}
