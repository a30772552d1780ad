/*
 * Content kinds that Gson reads from lower-case names or upper-case alternates and writes in lower
 * case, each with a numeric priority.
 */
package app.model;

import com.google.gson.annotations.SerializedName;

import kotlin.NoWhenBranchMatchedException;

public enum ContentType {
    @SerializedName(value = "article", alternate = "ARTICLE") ARTICLE,
    @SerializedName(value = "poll", alternate = "POLL") POLL,
    @SerializedName(value = "comment", alternate = "COMMENT") COMMENT,
    @SerializedName(value = "photo", alternate = "PHOTO") PHOTO,
    @SerializedName(value = "wish", alternate = "WISH") WISH;

    /**
     * ARTICLE and POLL rank 5, and the other three rank 3. The default branch only throws if a
     * constant is added without a case.
     */
    public final int getPriority() {
        switch (this) {
            case ARTICLE:
            case POLL:
                return 5;
            case COMMENT:
            case PHOTO:
            case WISH:
                return 3;
            default:
                throw new NoWhenBranchMatchedException();
        }
    }
}
