/*
 * Models one device from the snapshot and derives its availability, controls and panel category
 * from type strings and capability lists; HomeController filters, groups and commands devices
 * through these getters.
 */
package com.ralnenia.smarthomepanel

data class HomeDevice(
    val id: String,
    val name: String,
    val home: String,
    val room: String,
    val type: String,
    val capabilities: List<HomeCapability>,
    val readings: List<HomeReading>,
    val availability: String = "unknown",
    val manufacturer: String = "",
    val model: String = ""
) {
    val offline: Boolean get() = availability == "offline"
    val onOff: HomeCapability? get() = capabilities.firstOrNull { it.type == "devices.capabilities.on_off" }
    /**
     * Water tiles control the device through its first on/off capability.
     */
    val waterControl: HomeCapability? get() = onOff

    val thermostat: HomeCapability?
        get() = if (type.startsWith("devices.types.thermostat")) {
            capabilities.firstOrNull { it.type == "devices.capabilities.range" && it.instance == "temperature" }
        } else {
            null
        }

    /**
     * Checks run top to bottom and the first match wins, so a type containing both "humidifier"
     * and "sensor" is Климат.
     */
    val category: String
        get() = when {
            type.startsWith("devices.types.light") -> "Свет"
            type == "devices.types.openable.curtain" -> "Шторы"
            type.contains("openable.valve") -> "Вода"
            type.contains("vacuum") -> "Робот-пылесос"
            type.contains("socket") || type.contains("switch") -> "Розетки"
            type.contains("thermostat") || type.contains("humidifier") || type.contains("purifier") ||
                type.contains("ventilation") || thermostat != null -> "Климат"
            type.contains("sensor") -> "Датчики"
            else -> "Другие"
        }

    /**
     * Readings with non-numeric values are skipped, so callers get only numbers.
     */
    fun reading(instance: String): HomeReading? = readings.firstOrNull { it.instance == instance && it.value is Number }
}
