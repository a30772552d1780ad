/*
 * Three palm line kinds that Gson reads from lowercase or uppercase names and writes in lowercase.
 */
package app.palm;

import com.google.gson.annotations.SerializedName;

public enum PalmType {
    @SerializedName(alternate = {"HEART"}, value = "heart")
    HEART,
    @SerializedName(alternate = {"HEAD"}, value = "head")
    HEAD,
    @SerializedName(alternate = {"LIFE"}, value = "life")
    LIFE
}
