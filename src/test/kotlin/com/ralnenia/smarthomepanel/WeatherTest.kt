/*
 * Covers WeatherApi's provider order and parsing, the weather cache codec and the "minutes ago"
 * label. serve closes the previous WeatherStub, starts the new one and points nova.weather.url at
 * it, so one test can switch which services answer. The MET-format parser is tested directly on
 * hand-built timeseries JSON: entries are grouped into UTC days, and symbol codes become a weather
 * code and a day flag.
 */
package com.ralnenia.smarthomepanel

import com.ralnenia.smarthomepanel.stubs.WeatherStub
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class WeatherTest {
    private val oslo = City("Осло", "Норвегия", 59.9127, 10.7461)
    private var stub: WeatherStub? = null

    private fun serve(weather: WeatherStub) {
        stub?.close()
        stub = weather
        System.setProperty("nova.weather.url", weather.start())
    }

    @After
    fun stop() {
        System.clearProperty("nova.weather.url")
        stub?.close()
    }

    @Test
    fun weatherComesFromMetFirstAndFromOpenMeteoWhenMetFails() = runBlocking<Unit> {
        // The default stub answers both services, and MET is tried first.
        serve(WeatherStub())
        val met = WeatherApi.weather(oslo)
        assertEquals("MET Norway (met.no)" to 5, met.provider?.title to met.days.size)
        // With MET failing, the same call falls back to Open-Meteo, still with five days.
        serve(WeatherStub(met = false))
        val fallback = WeatherApi.weather(oslo)
        assertEquals("Open-Meteo" to 5, fallback.provider?.title to fallback.days.size)
    }

    @Test
    fun weatherFailsWhenBothServicesFail() {
        serve(WeatherStub(met = false, openMeteo = false))
        val error = assertThrows(IllegalStateException::class.java) { runBlocking { WeatherApi.weather(oslo) } }
        // The thrown message carries the HTTP status, here 503.
        assertEquals("HTTP 503", error.message)
    }

    @Test
    fun parseYrWeatherGroupsDaysAndReadsDayOrNight() {
        fun yr(vararg entries: Triple<String, Double, String>) = WeatherApi.parseYrWeather(JSONObject().put("properties", JSONObject().put("timeseries", JSONArray(entries.map { (time, t, symbol) ->
            JSONObject().put("time", time).put("data", JSONObject().put("instant", JSONObject().put("details", JSONObject().put("air_temperature", t)))
                .put("next_1_hours", JSONObject().put("summary", JSONObject().put("symbol_code", symbol))))
        }))))
        // 22:00 and 23:00 on May 1 give max 4.0 and min 2.5; the three May 2 entries give max 9.5
        // and min 2.0.
        val night = yr(Triple("2024-05-01T22:00:00Z", 4.0, "clearsky_night"), Triple("2024-05-01T23:00:00Z", 2.5, "clearsky_night"),
            Triple("2024-05-02T00:00:00Z", 2.0, "cloudy"), Triple("2024-05-02T12:00:00Z", 9.0, "rain"), Triple("2024-05-02T13:00:00Z", 9.5, "lightrain"))
        // clearsky_night maps to code 0, and May 2, with rain among its symbols, to 63.
        assertEquals(listOf(ForecastDay("2024-05-01", 4.0, 2.5, 0), ForecastDay("2024-05-02", 9.5, 2.0, 63)), night.days)
        // Current values come from the first entry: 4.0 degrees, code 0, and the _night suffix
        // makes isDay false.
        assertEquals(listOf(4.0, 0, false), listOf(night.temperature, night.code, night.isDay))
        assertEquals(true, yr(Triple("2024-05-01T12:00:00Z", 15.0, "fair_day")).isDay)
        // A symbol without a _day or _night suffix leaves isDay null.
        assertNull(yr(Triple("2024-05-01T12:00:00Z", 15.0, "cloudy")).isDay)
    }

    @Test
    fun cacheRejectsAnotherCity() {
        val weather = Weather(3.5, 1, 5.0, 1.0, 1_000L, listOf(ForecastDay("2024-05-01", 5.0, 1.0, 1)), true, WeatherSource.OPEN_METEO)
        val json = WeatherCacheCodec.toJson(oslo, weather)
        // The cached weather comes back only for the city it was stored with.
        assertEquals(weather, WeatherCacheCodec.fromJson(json, oslo))
        // Minsk's coordinates differ, so the cache written for Oslo gives null.
        assertNull(WeatherCacheCodec.fromJson(json, City("Минск", "", 53.9, 27.5667)))
    }

    @Test
    fun minutesAgoLabelUsesRussianPluralForms() {
        val now = 100_000_000L
        // 0 is "just now"; the rest hit each Russian plural form: 1 and 21 take one form, 22
        // another, and 11, 12 and 25 a third.
        val labels = listOf(0, 1, 21, 22, 11, 12, 25).map { minutesAgoLabel(now - it * 60_000L, now) }
        assertEquals(
            listOf("Обновлено только что", "Обновлено 1 минуту назад", "Обновлено 21 минуту назад", "Обновлено 22 минуты назад",
                "Обновлено 11 минут назад", "Обновлено 12 минут назад", "Обновлено 25 минут назад"),
            labels
        )
    }
}
