/*
 * Gson maps "comment" and "like", in lower or upper case, to the two photo message kinds.
 */
package com.mivelor.zodiac.model.message;

import com.google.gson.annotations.SerializedName;

public enum PhotoMessageType {
    @SerializedName(value = "comment", alternate = "COMMENT")
    COMMENT,
    @SerializedName(value = "like", alternate = "LIKE")
    LIKE
}
