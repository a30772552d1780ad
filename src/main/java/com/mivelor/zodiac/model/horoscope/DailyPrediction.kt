/*
 * Carries one day's prediction: a Date, text sections, match and lucky fields, four Int ratings
 * and attribution strings.
 */
package com.mivelor.zodiac.model.horoscope

import java.util.Date

/**
 * copy() reuses the same Date object, because data class copies are shallow.
 */
data class DailyPrediction (
    val date : Date,
    val general : String,
    val wellness : String,
    val career : String,
    val love : String,
    val planets : String,
    val match_love: String,
    val match_friendship: String,
    val match_career: String,
    val lucky_numbers:String,
    val lucky_color_name:String,
    val lucky_color_code:String,
    val rating_sex : Int,
    val rating_vibe : Int,
    val rating_hustle : Int,
    val rating_success : Int,
    val copyright : String,
    val data_source : String,
    val money : String
)
