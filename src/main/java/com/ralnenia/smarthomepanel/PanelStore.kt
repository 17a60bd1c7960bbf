/*
 * Persists panel state in the private "panel_v1" preferences: options and city as JSON strings,
 * five tiles under indexed keys, and a weather cache string. Reads fall back to defaults or null
 * when data is missing or malformed. Writes go through apply().
 */
package com.ralnenia.smarthomepanel

import android.content.Context
import android.content.SharedPreferences

import org.json.JSONObject

class PanelStore(context: Context) {
    private val prefs = context.getSharedPreferences("panel_v1", Context.MODE_PRIVATE)

    /**
     * Stored JSON that fails to parse yields an empty JSONObject, so callers never see a parse
     * error.
     */
    fun optionJson(): JSONObject = runCatching { JSONObject(prefs.getString("options", "{}") ?: "{}") }.getOrDefault(JSONObject())

    fun saveOptionJson(json: JSONObject) {
        prefs.edit().putString("options", json.toString()).apply()
    }

    fun tiles(): List<Tile> {
        // The size of this list fixes the tile count at five. Index i reads keys such as
        // "tile_2_title", and a stored title overrides the default.
        val defaults = listOf("Умный дом", "Mi Home", "Aqara Home", "Кондиционер", "Dreame")
        return defaults.mapIndexed { index, title ->
            Tile(
                title = prefs.getString("tile_${index}_title", title) ?: title,
                component = prefs.getString("tile_${index}_component", null),
                autoIcon = prefs.getBoolean("tile_${index}_autoIcon", true),
            )
        }
    }

    /**
     * Any index is written, but tiles() only reads indexes 0 to 4.
     */
    fun saveTile(index: Int, tile: Tile) {
        prefs.edit()
            .putString("tile_${index}_title", tile.title)
            .putString("tile_${index}_component", tile.component)
            .putBoolean("tile_${index}_autoIcon", tile.autoIcon)
            .apply()
    }

    fun city(): City? {
        val raw = prefs.getString("city", null) ?: return null
        // A missing key or a non-numeric coordinate turns the whole result into null, never a
        // partial city.
        return runCatching {
            val json = JSONObject(raw)
            City(
                name = json.getString("name"),
                region = json.getString("region"),
                latitude = json.getDouble("lat"),
                longitude = json.getDouble("lon"),
            )
        }.getOrNull()
    }

    fun saveCity(city: City) {
        prefs.edit()
            .putString("city", JSONObject()
                .put("name", city.name)
                .put("region", city.region)
                .put("lat", city.latitude)
                .put("lon", city.longitude)
                .toString())
            .apply()
    }

    /**
     * A blank stored string counts as no cache.
     */
    fun weatherCache(): String? = prefs.getString("weather_cache", null)?.takeIf { it.isNotBlank() }

    fun saveWeatherCache(json: String?) {
        prefs.edit().apply {
            // Null or blank input removes the key, which matches how weatherCache() reads it.
            if (json.isNullOrBlank()) remove("weather_cache") else putString("weather_cache", json)
        }.apply()
    }
}
