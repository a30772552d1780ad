package com.mivelor.zodiac.model.horoscope

/**
 * A bare Int year; it has no wellness, planets, money or data_source fields.
 */
data class YearPrediction(
    val year: Int,
    val general: String,
    val career: String,
    val love_single: String,
    val love_couple: String,
    val copyright: String
)
