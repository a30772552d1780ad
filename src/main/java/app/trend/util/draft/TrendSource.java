/*
 * Source of a trend, which Gson writes as lowercase names and reads in either case.
 */
package app.trend.util.draft;

import com.google.gson.annotations.SerializedName;

public enum TrendSource {

    @SerializedName(value = "owned", alternate = "OWNED")
    OWNED,

    @SerializedName(value = "liked", alternate = "LIKED")
    LIKED

}
