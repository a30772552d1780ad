/*
 * Describes a user profile: a name, an optional avatar, a gender, a zodiac sign, and an optional
 * push token and device id.
 */
package com.mivelor.zodiac.model

import app.model.Gender
import app.model.ZodiacSign

data class User(
    val name: String,
    val avatar: String?,
    val gender: Gender,
    val zodiac: ZodiacSign,
    val firebase_token: String?,
    val device_id: String?
) {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is User) return false

        // Every field must match, so the same name with a different device id or token counts as a
        // different user; Feedback equality relies on this.
        if (name != other.name) return false
        if (avatar != other.avatar) return false
        if (gender != other.gender) return false
        if (zodiac != other.zodiac) return false
        if (firebase_token != other.firebase_token) return false
        if (device_id != other.device_id) return false

        return true
    }

    override fun hashCode(): Int {
        var result = name.hashCode()
        // Each nullable field adds 0 when null, so two users that are equal under equals also get
        // the same hash.
        result = 31 * result + (avatar?.hashCode() ?: 0)
        result = 31 * result + gender.hashCode()
        result = 31 * result + zodiac.hashCode()
        result = 31 * result + (firebase_token?.hashCode() ?: 0)
        result = 31 * result + (device_id?.hashCode() ?: 0)
        return result
    }
}
