/*
 * Holds a wish with its author, zodiac sign, tier, content and counter. Identity rests on key:
 * equals compares only keys, so two wishes with the same key but different content are equal.
 */
package com.mivelor.zodiac.model.billing

import app.model.MembershipTier
import app.model.ZodiacSign
import com.mivelor.zodiac.model.Counter
import java.util.Date

data class Wish(
    val key: String,
    val timestamp: Date,
    val coin: MembershipTier,
    val author: String,
    val avatar: String,
    val zodiac: ZodiacSign,
    val content: String,
    val device_id: String?,
    val counter: Counter,
) {
    override fun equals(other: Any?): Boolean {
        if (other == null || other !is Wish) return false
        return this.key == other.key
    }

    /**
     * Mixes key, timestamp, coin, author, avatar, zodiac, content and device_id with the
     * multiplier 31; counter is left out, and a null device_id adds 0.
     */
    override fun hashCode(): Int {
        var result = key.hashCode()
        result = 31 * result + timestamp.hashCode()
        result = 31 * result + coin.hashCode()
        result = 31 * result + author.hashCode()
        result = 31 * result + avatar.hashCode()
        result = 31 * result + zodiac.hashCode()
        result = 31 * result + content.hashCode()
        result = 31 * result + (device_id?.hashCode() ?: 0)
        return result
    }

    /**
     * A key with no '_' comes back whole: key "abc" gives "Wish#abc", and "abc_1_2" also gives
     * "Wish#abc".
     */
    override fun toString(): String {
        // Only the part of the key before the first '_'
        return "Wish#" + this.key.split('_').first()
    }
}
