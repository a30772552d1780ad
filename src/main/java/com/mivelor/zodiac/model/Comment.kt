/*
 * Holds one comment's author details, its target, a link to its parent and a mutable list of
 * replies, with identity set by the key alone. The companion comparators give two sort orders for
 * comment lists. getRootComment climbs the parent links, and on a comment with no parent it looks
 * the key up in the app's comment store.
 */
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
         * Newest first; comments with the same timestamp put the one with more likes first.
         */
        val sortByTime = compareByDescending<Comment> { it.timestamp }.thenByDescending { it.counter.like }
        /**
         * Fresh comments come before the rest, then higher like counts, then newer timestamps.
         */
        val sortByLike = compareByDescending<Comment> { it.fresh }.thenByDescending { it.counter.like }
            .thenByDescending { it.timestamp }
    }

    override fun equals(other: Any?): Boolean {
        if (other == null) return false
        if (other !is Comment) return false
        // Only the key is compared, so two instances with different content or counters are equal
        // if their keys match.
        return other.key == this.key
    }

    override fun hashCode(): Int {
        // As equals, the key alone.
        return key.hashCode()
    }

    // Walks up the parent chain; without a parent, looks the key up in the app's store, else returns itself.
    fun getRootComment(): Comment {
        return parent?.getRootComment() ?: (
                ZodiacApp.apiClient.comments.store.getComment(key)
                    ?: this
                )
    }

    override fun toString(): String {
        // Keeps the text after the last underscore, so key "a_b_42" prints "Comment#42"; a key
        // with no underscore prints whole.
        return "Comment#${key.split('_').last()}"
    }
}
