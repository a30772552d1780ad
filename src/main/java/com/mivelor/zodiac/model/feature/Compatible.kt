/*
 * Immutable holder for a compatibility reading: seven text sections, summary through activities,
 * each paired with an Int rating sharing its name prefix.
 */
package com.mivelor.zodiac.model.feature

data class Compatible(
    val summary_text : String,
    val emotions_text : String,
    val communication_text : String,
    val values_text : String,
    val trust_text : String,
    val sexual_text : String,
    val activities_text : String,
    val summary_rate : Int,
    val emotions_rate : Int,
    val communication_rate : Int,
    val values_rate : Int,
    val trust_rate : Int,
    val sexual_rate : Int,
    val activities_rate : Int){
}
