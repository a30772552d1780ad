/*
 * Gson maps the JSON values "reply" and "like", in lower or upper case, to the two comment message
 * kinds.
 */
package com.mivelor.zodiac.model.message;

import com.google.gson.annotations.SerializedName;

public enum CommentMessageType {
    @SerializedName(value = "reply", alternate = "REPLY")
    REPLY,
    @SerializedName(value = "like", alternate = "LIKE")
    LIKE
}
