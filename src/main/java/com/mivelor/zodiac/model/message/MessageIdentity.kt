/*
 * Identifies a message by numeric id plus type; equality compares type by reference, and hashing
 * combines both values.
 */
package com.mivelor.zodiac.model.message

data class MessageIdentity(
    val id: Int,
    val type: MessageType
) {

    override fun equals(other: Any?): Boolean {
        return other is MessageIdentity && id == other.id && type === other.type
    }

    override fun hashCode(): Int {
        return id * 31 + type.hashCode()
    }
}
