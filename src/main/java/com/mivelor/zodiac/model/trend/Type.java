/*
 * Gson maps "large" and "small", in lower or upper case, to the two size kinds.
 */
package com.mivelor.zodiac.model.trend;

import com.google.gson.annotations.SerializedName;

public enum Type {
    @SerializedName(value = "large", alternate = "LARGE")
    LARGE,
    @SerializedName(value = "small", alternate = "SMALL")
    SMALL
}
