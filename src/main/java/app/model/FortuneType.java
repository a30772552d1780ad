/*
 * Seven fortune kinds mapped by Gson to lower-case names, with upper-case names also accepted when
 * reading. ARTICLE shares its JSON name with ContentType.ARTICLE but is a separate type.
 */
package app.model;

import com.google.gson.annotations.SerializedName;

public enum FortuneType {
    @SerializedName(value = "tarot", alternate = "TAROT") TAROT,
    @SerializedName(value = "palm", alternate = "PALM") PALM,
    @SerializedName(value = "compatible", alternate = "COMPATIBLE") COMPATIBLE,
    @SerializedName(value = "magic8", alternate = "MAGIC8") MAGIC8,
    @SerializedName(value = "cookie", alternate = "COOKIE") COOKIE,
    @SerializedName(value = "wishing", alternate = "WISHING") WISHING,
    @SerializedName(value = "article", alternate = "ARTICLE") ARTICLE
}
