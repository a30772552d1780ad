/*
 * Describes one poll with its display text, author, online and offline dates, answer options and a
 * counter. The question may be null.
 */
package com.mivelor.zodiac.model.poll

import com.mivelor.zodiac.model.Counter
import java.util.Date

data class Poll(
    val key: String,
    val banner: String,
    val title: String,
    val description: String,
    val question: String?,
    val author: String,
    val avatar: String,
    val online: Date,
    val offline: Date,
    val options: List<Option>,
    val zodiac_poll: Boolean,
    val counter: Counter,
)
