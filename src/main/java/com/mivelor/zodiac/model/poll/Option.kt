/*
 * Holds one poll answer: a fixed id and text, plus a vote count that can be changed in place.
 */
package com.mivelor.zodiac.model.poll

data class Option(
    val id: Int,
    val text: String,
    var vote: Int
)
