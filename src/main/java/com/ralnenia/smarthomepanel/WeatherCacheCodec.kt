/*
 * Turns one Weather plus its city's coordinate key into a JSON string kept in PanelStore, and
 * parses it back. rememberWeather writes through toJson. cachedWeather reads the stored string and
 * passes it to fromJson, which returns null unless the stored key matches the requested city, so a
 * cache written for another city is ignored.
 */
package com.ralnenia.smarthomepanel

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

object WeatherCacheCodec {

    /** Ключ кэша по координатам города. */
    internal fun cityKey(city: City) = WeatherApi.coord(city.latitude) + "|" + WeatherApi.coord(city.longitude)

    @Throws(JSONException::class)
    internal fun toJson(city: City, weather: Weather): String = JSONObject().apply {
        // Stored so fromJson can reject a cache written for other coordinates.
        put("city", cityKey(city))
        put("temperature", weather.temperature)
        put("code", weather.code)
        put("high", weather.high)
        put("low", weather.low)
        put("fetchedAt", weather.fetchedAt)
        // JSONObject.NULL keeps the key present when isDay is unknown, and fromJson maps it back
        // to null.
        put("isDay", weather.isDay ?: JSONObject.NULL)
        weather.provider?.let { put("provider", it.name) }
        val array = JSONArray()
        weather.days.forEach { day ->
            array.put(
                JSONObject()
                    .put("date", day.date)
                    .put("high", day.high)
                    .put("low", day.low)
                    .put("code", day.code),
            )
        }
        put("days", array)
    }.toString()

    /** Любая ошибка в кэше или чужой город → null. */
    internal fun fromJson(json: String, city: City): Weather? = runCatching {
        val obj = JSONObject(json)
        // runCatching is inline, so this return exits fromJson itself with null.
        if (obj.optString("city") != cityKey(city)) return null
        val array = obj.optJSONArray("days")
        val days = if (array != null) {
            (0 until array.length()).mapNotNull {
                val d = array.getJSONObject(it)
                // A malformed day is dropped by mapNotNull rather than discarding the whole cache,
                // and a missing code reads as 0.
                runCatching {
                    ForecastDay(
                        date = d.getString("date"),
                        high = d.getDouble("high"),
                        low = d.getDouble("low"),
                        code = d.optInt("code"),
                    )
                }.getOrNull()
            }
        } else emptyList()
        // A missing required scalar throws, making the whole result null; an unknown or absent
        // provider name becomes null.
        Weather(
            temperature = obj.getDouble("temperature"),
            code = obj.getInt("code"),
            high = obj.getDouble("high"),
            low = obj.getDouble("low"),
            fetchedAt = obj.getLong("fetchedAt"),
            days = days,
            isDay = if (obj.has("isDay") && !obj.isNull("isDay")) obj.getBoolean("isDay") else null,
            provider = WeatherSource.entries.firstOrNull { it.name == obj.optString("provider") },
        )
    }.getOrNull()

    internal fun cachedWeather(store: PanelStore, city: City): Weather? =
        store.weatherCache()?.let { fromJson(it, city) }

    @Throws(JSONException::class)
    internal fun rememberWeather(store: PanelStore, city: City, weather: Weather) {
        store.saveWeatherCache(toJson(city, weather))
    }
}
