/*
 * Fetches current conditions and a short daily forecast for a City from two JSON weather services,
 * and searches cities through a geocoding service. weather() walks providerChain in order and
 * calls fetcher for each source; fetcher dispatches to metNorwayWeather or openMeteoWeather. Every
 * HTTP call goes through request, which applies the optional endpoint override, the timeouts and
 * the status check. met.no returns a timeseries that parseYrWeather folds into per-day cells,
 * while Open-Meteo returns ready daily arrays. Network work runs on Dispatchers.IO.
 */
package com.ralnenia.smarthomepanel

import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

object WeatherApi {
    const val MET_USER_AGENT_APP = "NOVA-Home/3.0"

    // Contact part of the User-Agent sent to met.no.
    const val MET_USER_AGENT_CONTACT = "contact-placeholder.novahome"

    /**
     * Because fetcher is a mutable var, assigning a different function changes what weather()
     * calls for every source.
     */
    internal var fetcher: suspend (WeatherSource, City) -> Weather = { source, city ->
        when (source) {
            WeatherSource.OPEN_METEO -> openMeteoWeather(city)
            WeatherSource.MET_NORWAY -> metNorwayWeather(city)
        }
    }

    /**
     * Order decides priority: Open-Meteo is queried only when the met.no attempt throws.
     */
    internal val providerChain = listOf(WeatherSource.MET_NORWAY, WeatherSource.OPEN_METEO)

    /**
     * Locale.US keeps a dot as the decimal separator regardless of device locale, so 59.91273
     * becomes "59.9127" in the query string.
     */
    internal fun coord(value: Double): String {
        return String.format(Locale.US, "%.4f", value)
    }

    /** The nova.weather.url property, when set, replaces the scheme and host of every weather [url]; the path stays. */
    private fun endpoint(url: String): String =
        System.getProperty("nova.weather.url")?.let { it.trimEnd('/') + "/" + url.substringAfter("://").substringAfter('/') } ?: url

    /**
     * Any status other than 200 fails the check and throws IllegalStateException. The finally
     * block disconnects on success and on failure alike. Caller headers are set after Accept, so a
     * caller can override it.
     */
    internal fun request(url: String, headers: Map<String, String> = emptyMap()): JSONObject {
        val connection = URL(endpoint(url)).openConnection() as HttpURLConnection
        try {
            connection.connectTimeout = 12000
            connection.readTimeout = 12000
            connection.setRequestProperty("Accept", "application/json")
            headers.forEach { (key, value) -> connection.setRequestProperty(key, value) }
            check(connection.responseCode == 200) { "HTTP ${connection.responseCode}" }
            return JSONObject(connection.inputStream.bufferedReader().use { it.readText() })
        } finally {
            connection.disconnect()
        }
    }

    /**
     * The query is trimmed and URL-encoded, and count=10 caps the results. A response without
     * "results" yields an empty list. The region joins admin1 and country with blanks dropped and
     * duplicates removed, so "Oslo" and "Norway" give "Oslo, Norway", while equal values appear
     * once.
     */
    suspend fun cities(query: String): List<City> = withContext(Dispatchers.IO) {
        val encoded = URLEncoder.encode(query.trim(), "UTF-8")
        val results = request("https://geocoding-api.open-meteo.com/v1/search?name=$encoded&count=10&language=ru&format=json")
            .optJSONArray("results") ?: return@withContext emptyList()
        buildList {
            for (i in 0 until results.length()) {
                val item = results.getJSONObject(i)
                add(
                    City(
                        item.getString("name"),
                        listOf(item.optString("admin1"), item.optString("country"))
                            .filter { it.isNotBlank() }
                            .distinct()
                            .joinToString(", "),
                        item.getDouble("latitude"),
                        item.getDouble("longitude")
                    )
                )
            }
        }
    }

    internal fun metUserAgent(): String {
        return "$MET_USER_AGENT_APP $MET_USER_AGENT_CONTACT"
    }

    private suspend fun metNorwayWeather(city: City): Weather = withContext(Dispatchers.IO) {
        val obj = request(
            "https://api.met.no/weatherapi/locationforecast/2.0/compact?lat=${coord(city.latitude)}&lon=${coord(city.longitude)}",
            mapOf("User-Agent" to metUserAgent())
        )
        parseYrWeather(obj)
    }

    /**
     * Only the text before the first underscore is matched, so "partlycloudy_day" maps to 1.
     * Unknown symbols fall back to 3, the same code as cloudy.
     */
    internal fun yrSymbolToCode(symbol: String): Int = when (symbol.substringBefore("_")) {
        "clearsky" -> 0
        "fair", "partlycloudy" -> 1
        "cloudy" -> 3
        "fog" -> 45
        "lightrain", "rain", "heavyrain", "rainshowers", "heavyrainshowers", "lightrainshowers" -> 63
        "lightsleet", "sleet", "heavysleet", "sleetshowers", "heavysleetshowers", "lightsleetshowers" -> 67
        "lightsnow", "snow", "heavysnow", "snowshowers", "heavysnowshowers", "lightsnowshowers" -> 73
        "rainandthunder", "thunder", "heavyrainandthunder", "lightning", "thundershowers" -> 95
        else -> 3
    }

    internal fun parseYrWeather(obj: JSONObject): Weather {
        // min starts at the largest double and max at its negative, so the first reading replaces
        // both.
        data class Cell(var min: Double = Double.MAX_VALUE, var max: Double = -Double.MAX_VALUE, var codes: MutableList<Int> = mutableListOf())

        val timeseries = obj.getJSONObject("properties").getJSONArray("timeseries")
        check(timeseries.length() > 0) { "Пустой ответ Yr" }
        val first = timeseries.getJSONObject(0)
        val current = first.getJSONObject("data").getJSONObject("instant").getJSONObject("details")
            .getDouble("air_temperature")
        // The current symbol prefers the 1-hour summary, then the 6-hour one, and defaults to
        // "cloudy" when neither object exists.
        val currentSymbol = first.getJSONObject("data").optJSONObject("next_1_hours")?.optJSONObject("summary")?.optString("symbol_code")
            ?: first.getJSONObject("data").optJSONObject("next_6_hours")?.optJSONObject("summary")?.optString("symbol_code")
            ?: "cloudy"
        // A symbol without a _day or _night suffix leaves isDay null.
        val isDay = when {
            currentSymbol.endsWith("_night") -> false
            currentSymbol.endsWith("_day") -> true
            else -> null
        }
        val days = linkedMapOf<String, Cell>()
        for (i in 0 until timeseries.length()) {
            val item = timeseries.getJSONObject(i)
            // Entries are grouped by the first ten characters of the time string, its YYYY-MM-DD
            // prefix.
            val date = item.getString("time").take(10)
            val data = item.getJSONObject("data")
            val temp = data.getJSONObject("instant").getJSONObject("details").optDouble("air_temperature", Double.NaN)
            // Unlike the current symbol, per-day symbols prefer the 6-hour summary over the 1-hour
            // one.
            val symbol = data.optJSONObject("next_6_hours")?.optJSONObject("summary")?.optString("symbol_code")
                ?: data.optJSONObject("next_1_hours")?.optJSONObject("summary")?.optString("symbol_code")
            // linkedMapOf keeps first-seen order, so take(5) below keeps the earliest five dates.
            val cell = days.getOrPut(date) { Cell() }
            if (!temp.isNaN()) {
                cell.min = minOf(cell.min, temp)
                cell.max = maxOf(cell.max, temp)
            }
            if (symbol != null) cell.codes.add(yrSymbolToCode(symbol))
        }
        // Each day's code is its most frequent one: codes [63, 63, 3] give 63, and a day without
        // codes gets 3.
        val forecast = days.entries.take(5).map { (date, cell) ->
            ForecastDay(date, cell.max, cell.min, cell.codes.groupingBy { it }.eachCount().maxByOrNull { it.value }?.key ?: 3)
        }
        // Today's high and low come from the first forecast day, or from the current temperature
        // when no day exists.
        return Weather(
            current,
            yrSymbolToCode(currentSymbol),
            forecast.firstOrNull()?.high ?: current,
            forecast.firstOrNull()?.low ?: current,
            System.currentTimeMillis(),
            forecast,
            isDay
        )
    }

    /**
     * timezone=auto and forecast_days=5 ask the service for local-day arrays; index 0 supplies
     * today's high and low.
     */
    private suspend fun openMeteoWeather(city: City): Weather = withContext(Dispatchers.IO) {
        val obj = request(
            "https://api.open-meteo.com/v1/forecast?latitude=${coord(city.latitude)}&longitude=${coord(city.longitude)}" +
                "&current=temperature_2m,weather_code,is_day&daily=temperature_2m_max,temperature_2m_min,weather_code&timezone=auto&forecast_days=5"
        )
        val current = obj.getJSONObject("current")
        val daily = obj.getJSONObject("daily")
        // is_day 1 means day, any other value night, and an absent field leaves it null.
        val isDay = if (current.has("is_day")) current.getInt("is_day") == 1 else null
        // A missing weather_code array gives every forecast day code 0.
        val dailyConditionCodes = daily.optJSONArray("weather_code")
        Weather(
            current.getDouble("temperature_2m"),
            current.getInt("weather_code"),
            daily.getJSONArray("temperature_2m_max").getDouble(0),
            daily.getJSONArray("temperature_2m_min").getDouble(0),
            System.currentTimeMillis(),
            (0 until daily.getJSONArray("time").length()).map { i ->
                ForecastDay(
                    daily.getJSONArray("time").getString(i),
                    daily.getJSONArray("temperature_2m_max").getDouble(i),
                    daily.getJSONArray("temperature_2m_min").getDouble(i),
                    dailyConditionCodes?.optInt(i) ?: 0
                )
            },
            isDay
        )
    }

    /**
     * The first source that succeeds wins, and its result is copied with provider set to that
     * source.
     */
    suspend fun weather(city: City): Weather {
        var lastError: Exception? = null
        for (source in providerChain) {
            try {
                return fetcher(source, city).copy(provider = source)
            } catch (e: Exception) {
                // Cancellation is rethrown so a cancelled coroutine stops instead of moving on to
                // the next provider.
                if (e is CancellationException) throw e
                lastError = e
            }
        }
        // After every source fails, the last error is rethrown; an empty chain throws
        // IllegalStateException instead.
        throw lastError ?: IllegalStateException("Нет доступных источников погоды")
    }
}
