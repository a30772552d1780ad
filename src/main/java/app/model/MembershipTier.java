/*
 * Three membership tiers, gold, silver and copper, as lower-case JSON names with upper-case
 * alternates.
 */
package app.model;

import com.google.gson.annotations.SerializedName;

public enum MembershipTier {
    @SerializedName(value = "gold", alternate = "GOLD") GOLD,
    @SerializedName(value = "silver", alternate = "SILVER") SILVER,
    @SerializedName(value = "copper", alternate = "COPPER") COPPER
}
