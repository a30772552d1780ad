/*
 * Holds a comment-related message: its sender, an optional reply comment, the origin comment, its
 * source, a timestamp and a read flag. The Message accessors return these fields directly.
 */
package com.mivelor.zodiac.model.message

import app.config.formatDate
import com.mivelor.zodiac.model.Comment
import com.mivelor.zodiac.model.User
import java.util.Date

data class CommentMessage(
    val identity: MessageIdentity,
    val type: CommentMessageType,
    val from: User,
    val reply: Comment?,
    val origin: Comment,
    val source: Source,
    val timestamp: Date,
    var read: Boolean
) : Message() {

    override fun from(): User {
        return from
    }

    override fun identity(): MessageIdentity {
        return identity
    }

    /**
     * The read flag is a constructor property of this data class, so it takes part in the
     * generated equals and hashCode. Marking a message read therefore changes its hash, and a
     * message stored as a hash key beforehand is no longer found.
     */
    override fun markAsRead() {
        read = true
    }

    override fun read(): Boolean {
        return read
    }

    override fun source(): Source {
        return source
    }

    override fun timestamp(): Date {
        return timestamp
    }

    /**
     * Replaces the data-class string with the type, the identity's numeric id, the sender name and
     * a timestamp to the second.
     */
    override fun toString(): String {
        return "Comment $type # ${identity.id} from ${from.name} at ${
            timestamp.formatDate(
                "yyyy-MM-dd HH:mm:ss"
            )
        }"
    }
}
