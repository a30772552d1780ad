package app.model;

import com.google.gson.annotations.SerializedName;

/**
 * Three text sizes, normal to xlarge, serialized by Gson as lower-case names.
 */
public enum TextSize {
    @SerializedName(value = "normal", alternate = "NORMAL") NORMAL,
    @SerializedName(value = "large", alternate = "LARGE") LARGE,
    @SerializedName(value = "xlarge", alternate = "XLARGE") XLARGE
}
