/*
 * Holds a dated banner entry and converts it to and from JSON with Gson.
 */
package com.mivelor.zodiac.model.trend

import app.analytics.AnalyticsLogger
import com.google.gson.Gson
import com.mivelor.zodiac.model.Counter
import java.util.Date

data class Trend(
    val key: String,
    val banner: String,
    val title: String,
    val description: String?,
    val online: Date,
    val offline: Date,
    val counter: Counter
) {
    fun toJson(): String {
        // A serialization failure is logged and gives an empty string instead of throwing.
        try {
            return Gson().toJson(this)
        } catch (e: Exception) {
            AnalyticsLogger.logThrowable(e)
        }
        return ""
    }

    companion object {
        fun fromJson(json: String): Trend? {
            // Malformed JSON is logged and gives null, so callers must handle a missing Trend.
            try {
                return Gson().fromJson(json, Trend::class.java)
            } catch (e: Exception) {
                AnalyticsLogger.logThrowable(e)
            }
            return null
        }
    }
}
