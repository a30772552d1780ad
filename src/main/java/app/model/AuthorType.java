/*
 * Author kinds, serialized by Gson as lower-case "user" or "system".
 */
package app.model;

import com.google.gson.annotations.SerializedName;

public enum AuthorType {
    @SerializedName(value = "user", alternate = "USER") USER,
    @SerializedName(value = "system", alternate = "SYSTEM") SYSTEM
}
