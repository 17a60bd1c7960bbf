/*
 * Extension helpers on HomeDevice turn raw readings and capabilities into short status texts for
 * the panel. event is the shared lookup: it turns a reading into text, and critical, roomStatus
 * and vacuumStatus compare that text with fixed strings. roomStatus checks its conditions in a
 * fixed order and returns at the first match, so an earlier check always hides the later ones.
 * waterLabel maps short water names to full labels, and curtainCapability picks a range capability
 * a curtain can be moved with.
 */
package com.ralnenia.smarthomepanel

/**
 * Takes the first reading whose instance matches and converts its value to text, so duplicates
 * after the first are ignored; a missing reading or a null value gives null.
 */
internal fun HomeDevice.event(instance: String): String? = readings.firstOrNull { it.instance == instance }?.value?.toString()

/**
 * The checks run in order and the first match wins, so a device that reports both a leak and smoke
 * yields only the leak text.
 */
internal fun HomeDevice.critical(): String? = when {
    event("water_leak") == "leak" -> "Протечка"
    event("smoke") == "detected" || event("smoke") == "high" -> "Обнаружен дым"
    event("gas") == "detected" || event("gas") == "high" -> "Обнаружен газ"
    event("alarm") == "alarm" || event("alarm") == "true" -> "Тревога"
    else -> null
}

internal fun roomStatus(
    devices: List<HomeDevice>,
    stale: Boolean = false,
    loading: Boolean = false,
): BocaStatus {
    // Critical alarms are checked before loading and stale, so a leak still shows while data is
    // refreshing or out of date.
    devices.firstNotNullOfOrNull { it.critical() }?.let {
        return BocaStatus(BocaLevel.CRITICAL, it)
    }
    if (loading) return BocaStatus(BocaLevel.LOADING, "Обновление…")
    if (stale) return BocaStatus(BocaLevel.OFFLINE, "Данные устарели")
    if (devices.any { it.offline }) {
        return BocaStatus(BocaLevel.OFFLINE, "Устройство недоступно")
    }
    if (devices.any { it.event("open") == "opened" }) {
        return BocaStatus(BocaLevel.WARNING, "Открыто окно / дверь")
    }
    // Only sensor types count, and the value must be numeric: 30 gives a warning, 29.9 does not,
    // and a text value such as "31" is ignored.
    val tooWarm = devices.any {
        it.type.startsWith("devices.types.sensor")
                && (it.reading("temperature")?.value as? Number)?.toDouble()?.let { temperature -> temperature >= 30 } == true
    }
    if (tooWarm) {
        return BocaStatus(BocaLevel.WARNING, "Температура ≥ 30°")
    }
    val lights = devices.count {
        it.category == "Свет" && it.onOff?.value == true
    }
    val climates = devices.count {
        it.category == "Климат" && it.onOff?.value == true
    }
    // Example: with 2 lights and 0 climate devices on, only the light part is kept; with both
    // above zero the two parts are joined with " · ".
    if (lights > 0 || climates > 0) {
        val parts = listOfNotNull(
            lights.takeIf { it > 0 }?.let { "Свет · $it" },
            climates.takeIf { it > 0 }?.let { "Климат · $it" },
        )
        return BocaStatus(BocaLevel.ACTIVE, parts.joinToString(" · "))
    }
    when {
        // This is reached only when the devices that are on are neither lights nor climate
        // devices.
        devices.any { it.onOff?.value == true } -> {
            return BocaStatus(BocaLevel.ACTIVE, "Устройства включены")
        }
        else -> Unit
    }
    val onOffCapabilities = devices.mapNotNull { it.onOff }
    // Devices without an on/off capability are left out, so a mix of switched-off and unknown
    // devices still counts as all off.
    if (onOffCapabilities.isNotEmpty() && onOffCapabilities.all { it.value == false }) {
        return BocaStatus(BocaLevel.IDLE, "Всё выключено")
    }
    return BocaStatus(
        BocaLevel.IDLE,
        if (devices.isEmpty()) "Нет устройств" else "Нет данных об активности",
    )
}

/**
 * Offline wins over everything, then docking state, then pause, then the on/off value.
 */
internal fun vacuumStatus(device: HomeDevice): String {
    if (device.offline) return "Недоступен"
    // status is read only when work_status is missing; if both are missing, work is null and the
    // docking check fails.
    val work = device.event("work_status")
        ?: device.event("status")

    if (work in listOf("docked", "charging", "charge")) {
        return "На базе"
    }

    if (device.capabilities.any { it.instance == "pause" && it.value == true }) {
        return "На паузе"
    }
    if (device.onOff?.value == true) {
        return "Работает"
    }
    return if (device.onOff?.value == false) {
        "Остановлен"
    } else {
        "Нет данных"
    }
}

/**
 * Trimming and lowercasing apply only to matching; an unmatched name comes back exactly as given.
 */
internal fun waterLabel(name: String): String = when (name.trim().lowercase()) {
    "гв", "гвс" -> "Горячая вода"
    "хв", "хвс" -> "Холодная вода"
    else -> name
}

/**
 * random_access counts as true when it is absent; missing bounds, a missing min or max (NaN fails
 * isFinite), or min equal to max all reject the capability.
 */
internal fun curtainCapability(device: HomeDevice): HomeCapability? =
    device.capabilities.firstOrNull { capability ->
        capability.type == "devices.capabilities.range"
                && capability.instance == "open"
                && capability.parameters.optBoolean("random_access", true)
                && capability.bounds?.let { bounds ->
            val min = bounds.optDouble("min", Double.NaN)
            val max = bounds.optDouble("max", Double.NaN)
            min.isFinite() && max.isFinite() && min < max
        } ?: false
    }
