/*
 * Holds a photo-related message: its sender, an optional comment, the origin photo, its source, a
 * timestamp and a mutable read flag. The Message accessors expose these fields unchanged.
 */
package com.mivelor.zodiac.model.message

import app.config.formatDate
import com.mivelor.zodiac.model.Comment
import com.mivelor.zodiac.model.User
import com.mivelor.zodiac.model.trend.Photo
import java.util.Date

data class PhotoMessage(
    val identity: MessageIdentity,
    val type: PhotoMessageType,
    val from: User,
    val comment: Comment?,
    val origin: Photo,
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
     * Because read is a data-class constructor property, flipping it changes equals and hashCode.
     * A message already used as a hash-set member or map key becomes unreachable through lookups.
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
     * Summarizes the message as its type, numeric id, sender name and second-precision timestamp.
     */
    override fun toString(): String {
        return "Photo $type # ${identity.id} from ${from.name} at ${
            timestamp.formatDate(
                "yyyy-MM-dd HH:mm:ss"
            )
        }"
    }
}
