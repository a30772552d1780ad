/*
 * Holds a width and height that count as valid only when both are above zero.
 */
package com.mivelor.zodiac.model.trend

data class Size(
    val width: Int,
    val height: Int
) {
    fun valid(): Boolean {
        return width > 0 && height > 0
    }
}
