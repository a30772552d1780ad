package app.model;

import com.google.gson.annotations.SerializedName;

/**
 * Sort keys, time or likes, as lower-case JSON names.
 */
public enum SortOrder {
    @SerializedName(value = "time", alternate = "TIME") TIME,
    @SerializedName(value = "likes", alternate = "LIKES") LIKES
}
