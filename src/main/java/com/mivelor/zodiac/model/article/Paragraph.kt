/*
 * Holds one article section: optional heading, body text, image and image size.
 */
package com.mivelor.zodiac.model.article

data class Paragraph(
    val head: String?,
    val body: String?,
    val image: String?,
    val image_width: Int?,
    val image_height: Int?,
)
