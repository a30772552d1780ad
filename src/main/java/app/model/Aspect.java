/*
 * Four aspect constants that Gson reads from their lower-case names or upper-case alternates and
 * writes in lower case.
 */
package app.model;

import com.google.gson.annotations.SerializedName;

public enum Aspect {
    @SerializedName(value = "sex", alternate = "SEX") SEX,
    @SerializedName(value = "vibe", alternate = "VIBE") VIBE,
    @SerializedName(value = "hustle", alternate = "HUSTLE") HUSTLE,
    @SerializedName(value = "success", alternate = "SUCCESS") SUCCESS
}
