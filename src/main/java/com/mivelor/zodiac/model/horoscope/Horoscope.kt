/*
 * Groups nullable per-period predictions and an analysis; any of them may be absent.
 */
package com.mivelor.zodiac.model.horoscope

data class Horoscope(
    val today: DailyPrediction?,
    val tomorrow: DailyPrediction?,
    val week: WeekPrediction?,
    val month: MonthPrediction?,
    val year: YearPrediction?,
    val analysis: Analysis?
)
