/*
 * One forecast day: date text, high, low, and a code defaulting to 0.
 */
package com.ralnenia.smarthomepanel

data class ForecastDay(
    val date: String,
    val high: Double,
    val low: Double,
    val code: Int = 0,
)
