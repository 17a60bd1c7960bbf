/*
 * One weather snapshot with forecast days, which WeatherCacheCodec serializes field by field to
 * JSON.
 */
package com.ralnenia.smarthomepanel

data class Weather(
    val temperature: Double,
    val code: Int,
    val high: Double,
    val low: Double,
    val fetchedAt: Long,
    val days: List<ForecastDay> = emptyList(),
    /** Признак дня; null, если неизвестен. */
    val isDay: Boolean? = null,
    val provider: WeatherSource? = null,
)
