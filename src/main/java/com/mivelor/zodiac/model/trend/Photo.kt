/*
 * Carries one trend photo record and converts it to and from JSON with Gson. Conversion errors go
 * to AnalyticsLogger instead of being thrown. Ownership is decided by comparing the stored ids
 * with UserProfile, and the size check compares the photo with its thumbnail.
 */
package com.mivelor.zodiac.model.trend

import app.analytics.AnalyticsLogger
import app.profile.UserProfile
import com.google.gson.Gson
import com.mivelor.zodiac.model.Counter
import java.util.Date

data class Photo(
    val key: String,
    val target: String,
    val trend: String,
    var activated: Boolean,
    var deletion: Deletion,
    val content: String,
    val url: String,
    val width: Int,
    val height: Int,
    val thumbnail: String,
    val thumbnail_width: Int,
    val thumbnail_height: Int,
    val silent: Boolean,
    val timestamp: Date,
    val author: String,
    val avatar: String?,
    val gender: String?,
    val zodiac: String,
    val firebase_token: String?,
    val facebook_id: String?,
    val device_id: String?,
    val user_id: String?,
    var counter: Counter
) {
    companion object {
        /**
         * Returns null when Gson throws, so callers must handle a missing photo.
         */
        fun fromJson(json: String): Photo? {
            return try {
                Gson().fromJson(json, Photo::class.java)
            } catch (e: Exception) {
                AnalyticsLogger.logThrowable(e)
                null
            }
        }
    }

    // The thumbnail has the same dimensions as the original photo.
    fun isTooSmall(): Boolean {
        // Example: a 640x480 photo with a 640x480 thumbnail gives true, while a 320x240 thumbnail
        // gives false.
        return width == thumbnail_width && height == thumbnail_height
    }

    // Owned when both the user id and the device id match the current profile.
    fun owned(): Boolean {
        // Null or empty ids never match, so a photo without ids is not owned even when the profile
        // ids are empty too.
        return user_id.isNullOrEmpty().not()
                && device_id.isNullOrEmpty().not()
                && user_id == UserProfile.userId
                && device_id == UserProfile.deviceId
    }

    fun toJson(): String {
        return try {
            Gson().toJson(this)
        } catch (e: Exception) {
            // On failure the caller receives an empty string rather than an exception.
            AnalyticsLogger.logThrowable(e)
            ""
        }
    }
}
