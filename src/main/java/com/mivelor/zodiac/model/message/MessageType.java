/*
 * Gson maps "comment" and "photo", in lower or upper case, to message kinds; Message.fromJson
 * switches on these.
 */
package com.mivelor.zodiac.model.message;

import com.google.gson.annotations.SerializedName;

public enum MessageType {
    @SerializedName(value = "comment", alternate = "COMMENT")
    COMMENT,
    @SerializedName(value = "photo", alternate = "PHOTO")
    PHOTO
}
