/*
 * Describes content by its content type, key, title and banner text.
 */
package com.mivelor.zodiac.model.message

import app.model.ContentType

data class Source(
    val type: ContentType,
    val key: String,
    val title: String,
    val banner: String
)
