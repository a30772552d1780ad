package app.model;

import com.google.gson.annotations.SerializedName;

/**
 * Two slots, primary and secondary, with lower-case and upper-case JSON names.
 */
public enum Slot {
    @SerializedName(value = "primary", alternate = "PRIMARY") PRIMARY,
    @SerializedName(value = "secondary", alternate = "SECONDARY") SECONDARY
}
