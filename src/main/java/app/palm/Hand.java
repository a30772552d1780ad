/*
 * Two hand values that Gson reads from lowercase or uppercase names and writes in lowercase. sign
 * gives +1 or -1 per hand, and opposite swaps them.
 */
package app.palm;

import com.google.gson.annotations.SerializedName;

public enum Hand {
    @SerializedName(alternate = {"DOMINANT"}, value = "dominant")
    DOMINANT,
    @SerializedName(alternate = {"PASSIVE"}, value = "passive")
    PASSIVE;

    /**
     * DOMINANT yields 1.0 and PASSIVE yields -1.0.
     */
    public final float sign() {
        int i = 1;
        if (this != DOMINANT) {
            i = -1;
        }
        return (float) i;
    }

    public final Hand opposite() {
        return this == DOMINANT ? PASSIVE : DOMINANT;
    }
}
