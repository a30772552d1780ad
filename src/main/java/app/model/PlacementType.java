/*
 * Four placement kinds whose JSON names keep the underscore, such as "cross_post". Upper-case
 * forms like "CROSS_POST" are also accepted when reading.
 */
package app.model;

import com.google.gson.annotations.SerializedName;

public enum PlacementType {
    @SerializedName(value = "primary", alternate = "PRIMARY") PRIMARY,
    @SerializedName(value = "cross_post", alternate = "CROSS_POST") CROSS_POST,
    @SerializedName(value = "cross_horoscope", alternate = "CROSS_HOROSCOPE") CROSS_HOROSCOPE,
    @SerializedName(value = "reserve", alternate = "RESERVE") RESERVE
}
