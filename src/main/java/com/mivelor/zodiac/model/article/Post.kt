/*
 * Describes an article: banner, titles, ordered paragraphs, author details and a counter; only
 * title and counter can be reassigned after construction.
 */
package com.mivelor.zodiac.model.article

import com.mivelor.zodiac.model.Counter

data class Post(
    val key: String,
    val banner: String,
    var title: String,
    val subtitle: String?,
    val paragraphs: List<Paragraph>,
    val author: String?,
    val avatar: String?,
    val available: String?,
    val gallery: Boolean,
    val preview_title_1: String,
    val preview_title_2: String,
    val primary_title: String,
    var counter: Counter,
)
