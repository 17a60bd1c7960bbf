// Stand-in for the weather services WeatherApi calls, for tests and local runs: MET Norway's Locationforecast
// (api.met.no), Open-Meteo's forecast (api.open-meteo.com) and its geocoding (geocoding-api.open-meteo.com).
// Point nova.weather.url at start()'s URL. The weather is computed from the coordinates and the time; the city
// search reads cities.json beside this file.
package com.ralnenia.smarthomepanel.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.time.LocalDate
import java.time.ZoneOffset
import java.time.ZonedDateTime
import java.time.temporal.ChronoUnit
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.round
import kotlin.math.sin
import org.json.JSONArray
import org.json.JSONObject

/** [met] or [openMeteo] false makes that service (Open-Meteo: forecast and search) answer 503. */
class WeatherStub(private val met: Boolean = true, private val openMeteo: Boolean = true) : AutoCloseable {
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    private val cities = JSONArray(javaClass.getResourceAsStream("cities.json")!!.reader().use { it.readText() })
    val baseUrl get() = "http://127.0.0.1:${server.address.port}"

    init {
        route("/weatherapi/locationforecast/2.0/compact", { met }) { query, exchange ->
            // MET Norway refuses requests without an identifying User-Agent.
            if (exchange.requestHeaders.getFirst("User-Agent").isNullOrBlank()) null else metForecast(query)
        }
        route("/v1/forecast", { openMeteo }) { query, _ -> openMeteoForecast(query) }
        route("/v1/search", { openMeteo }) { query, _ -> search(query) }
    }

    /** Starts serving and returns the base URL (the value for nova.weather.url). */
    fun start(): String = baseUrl.also { server.start() }

    override fun close() = server.stop(0)

    private fun route(path: String, enabled: () -> Boolean, answer: (Map<String, String>, HttpExchange) -> JSONObject?) {
        server.createContext(path) { exchange ->
            exchange.use {
                val query = it.requestURI.rawQuery.orEmpty().split('&').filter { p -> '=' in p }
                    .associate { p -> p.substringBefore('=') to URLDecoder.decode(p.substringAfter('='), "UTF-8") }
                val (status, body) = when {
                    !enabled() -> 503 to JSONObject().put("error", true).put("reason", "Service unavailable")
                    else -> runCatching { answer(query, it)?.let { json -> 200 to json } ?: (403 to JSONObject().put("error", "Forbidden")) }
                        .getOrElse { e -> 400 to JSONObject().put("error", true).put("reason", e.message) }
                }
                val bytes = body.toString().toByteArray(Charsets.UTF_8)
                it.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
                it.sendResponseHeaders(status, bytes.size.toLong())
                it.responseBody.use { out -> out.write(bytes) }
            }
        }
    }

    private fun coordinate(query: Map<String, String>, vararg names: String): Double =
        names.firstNotNullOfOrNull { query[it]?.toDoubleOrNull() } ?: error("Missing ${names.first()}")

    private fun metForecast(query: Map<String, String>): JSONObject {
        val lat = coordinate(query, "lat")
        val lon = coordinate(query, "lon")
        val now = ZonedDateTime.now(ZoneOffset.UTC).truncatedTo(ChronoUnit.HOURS)
        val series = JSONArray()
        // Hourly for two days, then every six hours up to nine days, as the real service does.
        var time = now
        while (time.isBefore(now.plusDays(9))) {
            val hourly = time.isBefore(now.plusHours(48))
            // Only air_temperature is given, while MET Norway's compact forecast also reports
            // wind, pressure, humidity and cloud cover, and adds next_12_hours.
            val data = JSONObject().put("instant", JSONObject().put("details", JSONObject().put("air_temperature", temperature(lat, lon, time))))
            if (hourly) data.put("next_1_hours", summary(symbol(lat, lon, time)))
            data.put("next_6_hours", summary(symbol(lat, lon, time.plusHours(3))))
            series.put(JSONObject().put("time", time.toInstant().toString()).put("data", data))
            time = time.plusHours(if (hourly) 1 else 6)
        }
        return JSONObject().put("type", "Feature")
            .put("geometry", JSONObject().put("type", "Point").put("coordinates", JSONArray().put(lon).put(lat)))
            .put("properties", JSONObject().put("meta", JSONObject().put("updated_at", now.toInstant().toString())).put("timeseries", series))
    }

    private fun summary(symbol: String) = JSONObject().put("summary", JSONObject().put("symbol_code", symbol))

    private fun openMeteoForecast(query: Map<String, String>): JSONObject {
        val lat = coordinate(query, "latitude")
        val lon = coordinate(query, "longitude")
        val now = ZonedDateTime.now(ZoneOffset.UTC).truncatedTo(ChronoUnit.MINUTES)
        val days = (0L until (query["forecast_days"]?.toLongOrNull() ?: 7L)).map { LocalDate.now(ZoneOffset.UTC).plusDays(it) }
        val hours = days.map { day -> (0L until 24L).map { day.atStartOfDay(ZoneOffset.UTC).plusHours(it) } }
        // These fields are always sent, whatever current= or daily= asks for; Open-Meteo returns
        // only the variables requested.
        val current = JSONObject().put("time", now.toLocalDateTime().toString()).put("temperature_2m", temperature(lat, lon, now))
            .put("weather_code", wmo(symbol(lat, lon, now))).put("is_day", if (sunUp(lat, lon, now)) 1 else 0)
        val daily = JSONObject()
            .put("time", JSONArray(days.map { it.toString() }))
            .put("temperature_2m_max", JSONArray(hours.map { day -> day.maxOf { temperature(lat, lon, it) } }))
            .put("temperature_2m_min", JSONArray(hours.map { day -> day.minOf { temperature(lat, lon, it) } }))
            // The day's most severe condition, as Open-Meteo reports it.
            .put("weather_code", JSONArray(hours.map { day -> day.maxOf { wmo(symbol(lat, lon, it)) } }))
        return JSONObject().put("latitude", lat).put("longitude", lon).put("timezone", "GMT").put("current", current).put("daily", daily)
    }

    private fun search(query: Map<String, String>): JSONObject {
        val name = query["name"].orEmpty().trim()
        val found = (0 until cities.length()).map { cities.getJSONObject(it) }
            .filter { name.length >= 2 && it.getString("name").startsWith(name, ignoreCase = true) }
            .take(query["count"]?.toIntOrNull() ?: 10)
        // Like the real service, no match leaves out "results".
        return JSONObject().put("generationtime_ms", 0.1).apply { if (found.isNotEmpty()) put("results", JSONArray(found)) }
    }

    /** °C: colder towards the poles, a season that follows the hemisphere, warmest in mid-afternoon local solar time. */
    private fun temperature(lat: Double, lon: Double, time: ZonedDateTime): Double {
        val season = -cos(2 * PI * (time.dayOfYear - 15) / 365.0) * lat / 3
        val daily = 4 * sin(2 * PI * (solarHour(lon, time) - 9) / 24)
        return round((28 - 0.45 * abs(lat) + season + daily) * 10) / 10
    }

    /** The sky for a place and six-hour block, varied by coordinates and date; rain turns to snow below zero. */
    private fun symbol(lat: Double, lon: Double, time: ZonedDateTime): String {
        val seed = abs(round(lat * 10) * 31 + round(lon * 10) * 17 + time.toLocalDate().toEpochDay() * 13 + time.hour / 6).toLong()
        val sky = listOf("clearsky", "fair", "partlycloudy", "cloudy", "lightrain", "rain", "fog", "partlycloudy")[(seed % 8).toInt()]
        return when {
            "rain" in sky && temperature(lat, lon, time) < 0 -> sky.replace("rain", "snow")
            sky in listOf("clearsky", "fair", "partlycloudy") -> sky + if (sunUp(lat, lon, time)) "_day" else "_night"
            else -> sky
        }
    }

    private fun wmo(symbol: String) = when (symbol.substringBefore('_')) {
        "clearsky" -> 0
        "fair" -> 1
        "partlycloudy" -> 2
        "fog" -> 45
        "lightrain" -> 61
        "rain" -> 63
        "lightsnow" -> 71
        "snow" -> 73
        else -> 3
    }

    private fun solarHour(lon: Double, time: ZonedDateTime) = time.hour + time.minute / 60.0 + lon / 15

    /** Whether the sun's centre is above the horizon (with refraction) at that place and time. */
    private fun sunUp(lat: Double, lon: Double, time: ZonedDateTime): Boolean {
        val declination = Math.toRadians(23.44) * sin(2 * PI * (284 + time.dayOfYear) / 365.0)
        val hourAngle = Math.toRadians(15 * (solarHour(lon, time) - 12))
        val phi = Math.toRadians(lat)
        return sin(phi) * sin(declination) + cos(phi) * cos(declination) * cos(hourAngle) > sin(Math.toRadians(-0.833))
    }
}
