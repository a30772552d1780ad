/*
 * Holds one feedback message: a numeric id, an optional user, the author source, the text, an
 * optional time and a mutable read flag.
 */
package com.mivelor.zodiac.model

import app.model.AuthorType
import java.util.Date

data class Feedback(
        val id: Int,
        val user: User?,
        val source: AuthorType,
        val content: String,
        val timestamp: Date?,
        var read: Boolean
) {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is Feedback) return false

        if (id != other.id) return false
        if (user != other.user) return false
        if (source != other.source) return false
        if (content != other.content) return false
        if (timestamp != other.timestamp) return false
        // The read flag takes part in equality, so marking an item read changes both equals and
        // hashCode for it.
        if (read != other.read) return false

        return true
    }

    override fun hashCode(): Int {
        var result = id.hashCode()
        // A null user or timestamp contributes 0, keeping the hash consistent with the null-aware
        // equals.
        result = 31 * result + (user?.hashCode() ?: 0)
        result = 31 * result + source.hashCode()
        result = 31 * result + content.hashCode()
        result = 31 * result + (timestamp?.hashCode() ?: 0)
        result = 31 * result + (if (read) 1 else 0)
        return result
    }
}
