/*
 * Immutable record of a keyed Counter with its activation flag and Deletion state.
 */
package com.mivelor.zodiac.model.trend

import com.mivelor.zodiac.model.Counter

data class Status(
    val key: String,
    val counter: Counter,
    val activated: Boolean,
    val deletion: Deletion
)
