/*
 * Gender values for Gson, written as lower-case names and read from either the lower-case or the
 * upper-case form.
 */
package app.model;

import com.google.gson.annotations.SerializedName;

public enum Gender {
    @SerializedName(value = "female", alternate = "FEMALE") FEMALE,
    @SerializedName(value = "male", alternate = "MALE") MALE,
    @SerializedName(value = "custom", alternate = "CUSTOM") CUSTOM,
    @SerializedName(value = "unknown", alternate = "UNKNOWN") UNKNOWN
}
