package com.mivelor.zodiac.model

import app.model.ContentType
import com.mivelor.zodiac.ZodiacApp
import java.util.Date

data class Comment(
    val key: String,
    val target: String,
    val timestamp: Date,
    val author: String,
    val avatar: String?,
    val gender: String?,
    val firebase_token: String?,
    val facebook_id: String?,
    val zodiac: String,
    var content: String,
    var activated: Boolean,
    val device_id: String?,
    val target_type: ContentType?,
    val parent: Comment?,
    val replies: MutableList<Comment>,
    var fresh: Boolean = false,
    val counter: Counter
) {

    companion object {
        /**
         * Newest first; comments with the same timestamp are ordered by more likes first.
         */
        val sortByTime = compareByDescending<Comment> { it.timestamp }.thenByDescending { it.counter.like }
        /**
         * Fresh comments come first, then more likes, then newer timestamps break any remaining
         * tie.
         */
        val sortByLike = compareByDescending<Comment> { it.fresh }.thenByDescending { it.counter.like }
            .thenByDescending { it.timestamp }
    }

    override fun equals(other: Any?): Boolean {
        if (other == null) return false
        if (other !is Comment) return false
        // Equality depends on the key alone, so two comments with the same key match even if their
        // content or counters differ.
        return other.key == this.key
    }

    override fun hashCode(): Int {
        var result = key.hashCode()
        result = 31 * result + target.hashCode()
        result = 31 * result + timestamp.hashCode()
        result = 31 * result + author.hashCode()
        result = 31 * result + (avatar?.hashCode() ?: 0)
        result = 31 * result + (gender?.hashCode() ?: 0)
        result = 31 * result + (firebase_token?.hashCode() ?: 0)
        result = 31 * result + (facebook_id?.hashCode() ?: 0)
        result = 31 * result + zodiac.hashCode()
        result = 31 * result + content.hashCode()
        result = 31 * result + activated.hashCode()
        result = 31 * result + counter.hashCode()
        result = 31 * result + (device_id?.hashCode() ?: 0)
        result = 31 * result + (target_type?.hashCode() ?: 0)
        result = 31 * result + (parent?.hashCode() ?: 0)
        result = 31 * result + replies.hashCode()
        result = 31 * result + fresh.hashCode()
        return result
    }

    // Walks up the parent chain; without a parent, looks the key up in the app's store, else returns itself.
    fun getRootComment(): Comment {
        // A comment with no parent is replaced by the stored copy under its key when one exists.
        return parent?.getRootComment() ?: (
                ZodiacApp.apiClient.comments.store.getComment(key)
                    ?: this
                )
    }

    override fun toString(): String {
        // Shows only the text after the last underscore, so key "a_b_42" prints "Comment#42"; a
        // key without an underscore prints whole.
        return "Comment#${key.split('_').last()}"
    }
}
