/*
 * Holds eight String sections of a sign analysis; as a data class, equality compares all eight.
 */
package com.mivelor.zodiac.model.horoscope

data class Analysis (
    val strengths: String,
    val weaknesses :String,
    val likes:String,
    val dislikes:String,
    val compatible:String,
    val summary:String,
    val male:String,
    val female:String
)
