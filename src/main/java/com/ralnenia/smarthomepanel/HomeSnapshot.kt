/*
 * Builds one snapshot of households, rooms, devices and scenarios from a single JSON object in one
 * pass, reading each section from its own array. Devices are further unpacked into capability
 * entries and property readings. Optional fields fall back to defaults, blanks or null. A missing
 * id in any home, room, device or scenario makes getString throw, which aborts the whole parse.
 */
package com.ralnenia.smarthomepanel

import org.json.JSONObject

data class HomeSnapshot(
    val homes: List<Pair<String, String>>,
    val rooms: List<HomeRoom>,
    val devices: List<HomeDevice>,
    val scenarios: List<HomeScenario>,
) {
    companion object {
        fun parse(json: JSONObject): HomeSnapshot {
            val homes = mutableListOf<Pair<String, String>>()
            for (home in json.objects("households")) {
                // A home without a name field gets the fixed default label instead of an empty
                // string.
                homes += home.getString("id") to home.optString("name", "Дом")
            }

            val rooms = mutableListOf<HomeRoom>()
            for (room in json.objects("rooms")) {
                rooms += HomeRoom(room.getString("id"), room.optString("name"), room.optString("household_id"))
            }

            val devices = mutableListOf<HomeDevice>()
            for (d in json.objects("devices")) {
                val capabilities = mutableListOf<HomeCapability>()
                for (cap in d.objects("capabilities")) {
                    // An absent parameters object becomes an empty one, so the instance lookup
                    // below gets a blank string and reaches its fallbacks instead of failing.
                    val parameters = cap.optJSONObject("parameters") ?: JSONObject()
                    val state = cap.optJSONObject("state")
                    val type = cap.optString("type")
                    // Fall back to the state's instance, then to "on" for on_off capabilities
                    val instance = parameters.optString("instance")
                        .ifBlank { state?.optString("instance")?.ifBlank { null } ?: if (type.endsWith("on_off")) "on" else "" }
                    capabilities += HomeCapability(
                        type = type,
                        instance = instance,
                        value = state?.opt("value")?.takeIf { it != JSONObject.NULL },
                        parameters = parameters
                    )
                }

                val readings = mutableListOf<HomeReading>()
                for (p in d.objects("properties")) {
                    val state = p.optJSONObject("state")
                    val parameters = p.optJSONObject("parameters")
                    // optString returns an empty string, not null, when the key is absent. So the
                    // state's instance is used only when the whole parameters object is missing.
                    val instance = parameters?.optString("instance") ?: state?.optString("instance") ?: ""
                    readings += HomeReading(
                        instance = instance,
                        value = state?.opt("value")?.takeIf { it != JSONObject.NULL },
                        unit = parameters?.optString("unit").orEmpty(),
                        updated = p.optDouble("last_updated").takeIf { it.isFinite() },
                    )
                }

                devices += HomeDevice(
                    id = d.getString("id"),
                    name = d.optString("name"),
                    home = d.optString("household_id"),
                    room = d.optString("room"),
                    type = d.optString("type"),
                    capabilities = capabilities,
                    readings = readings,
                    availability = d.optString("state", "unknown"),
                    manufacturer = d.optJSONObject("device_info")?.optString("manufacturer").orEmpty(),
                    model = d.optJSONObject("device_info")?.optString("model").orEmpty(),
                )
            }

            val scenarios = mutableListOf<HomeScenario>()
            for (s in json.objects("scenarios")) {
                scenarios += HomeScenario(s.getString("id"), s.optString("name"), s.optBoolean("is_active"))
            }

            return HomeSnapshot(homes, rooms, devices, scenarios)
        }
    }
}
