/*
 * Lists the weather providers, each with a display title and Russian hint.
 */
package com.ralnenia.smarthomepanel

enum class WeatherSource(val title: String, val hint: String) {
    MET_NORWAY("MET Norway (met.no)", "Основной источник. Без ключа и регистрации."),
    OPEN_METEO("Open-Meteo", "Резервный источник. Без ключа.")
}
