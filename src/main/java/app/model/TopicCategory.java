package app.model;

import com.google.gson.annotations.SerializedName;

/**
 * Five topic categories, read by Gson from lower-case or upper-case names and written in lower
 * case, such as "money".
 */
public enum TopicCategory {
    @SerializedName(value = "love", alternate = "LOVE") LOVE,
    @SerializedName(value = "wellness", alternate = "WELLNESS") WELLNESS,
    @SerializedName(value = "career", alternate = "CAREER") CAREER,
    @SerializedName(value = "planets", alternate = "PLANETS") PLANETS,
    @SerializedName(value = "money", alternate = "MONEY") MONEY
}
