package com.mivelor.zodiac.model.horoscope

import java.util.Date

/**
 * The month is a full Date; every text field is non-null.
 */
data class MonthPrediction(
    val month: Date,
    val general: String,
    val wellness: String,
    val career: String,
    val love: String,
    val planets: String,
    val love_single: String,
    val love_couple: String,
    val copyright: String,
    val data_source: String,
    val money: String
)
