package com.ralnenia.smarthomepanel

import org.json.JSONObject

/**
 * Demo data of the showroom option: one home ("nova_showroom", the home HomeController selects in
 * demo mode) with a few rooms, one device of each kind the panel shows and a few scenarios.
 */
fun showroomSnapshot(): HomeSnapshot {
    val home = "nova_showroom"
    // The type is prefixed with "devices.capabilities.", and the parameters text is parsed as
    // JSON. The default "{}" gives an empty parameter object, and malformed text throws
    // JSONException.
    fun cap(type: String, instance: String, value: Any?, parameters: String = "{}") =
        HomeCapability("devices.capabilities.$type", instance, value, JSONObject(parameters))
    fun onOff(on: Boolean) = cap("on_off", "on", on)
    fun reading(instance: String, value: Any?, unit: String = "") = HomeReading(instance, value, unit, null)
    // Every device belongs to the one demo home and reports "online". The room argument must be a
    // full room id such as "showroom_bath", as built for the rooms below.
    fun device(id: String, name: String, room: String, type: String, capabilities: List<HomeCapability>, readings: List<HomeReading> = emptyList()) =
        HomeDevice(id, name, home, room, "devices.types.$type", capabilities, readings, "online")
    // Shared parameters of a 0..100 percent range with step 1, used by both the curtain position
    // and the light brightness.
    val percent = """{"unit":"unit.percent","random_access":true,"range":{"min":0,"max":100,"precision":1}}"""
    return HomeSnapshot(
        homes = listOf(home to "Демо-квартира"),
        rooms = listOf("living" to "Гостиная", "bedroom" to "Спальня", "kitchen" to "Кухня", "hall" to "Прихожая", "bath" to "Ванная")
            .map { (id, name) -> HomeRoom("showroom_$id", name, home) },
        devices = listOf(
            device("showroom_valve", "ХВС", "showroom_bath", "openable.valve", listOf(onOff(true))),
            device("showroom_leak", "Датчик протечки", "showroom_bath", "sensor.water_leak", emptyList(),
                listOf(reading("water_leak", "dry"), reading("battery_level", 87, "unit.percent"))),
            device("showroom_thermostat", "Тёплый пол", "showroom_bath", "thermostat", listOf(onOff(true),
                cap("range", "temperature", 26, """{"unit":"unit.temperature.celsius","random_access":true,"range":{"min":15,"max":35,"precision":0.5}}""")),
                listOf(reading("temperature", 25.5, "unit.temperature.celsius"))),
            device("showroom_climate", "Климат гостиной", "showroom_living", "sensor.climate", emptyList(), listOf(
                reading("temperature", 22.4, "unit.temperature.celsius"), reading("humidity", 45, "unit.percent"), reading("co2_level", 620, "unit.ppm"))),
            device("showroom_vacuum", "Робот-пылесос", "showroom_living", "vacuum_cleaner", listOf(onOff(false),
                cap("mode", "work_speed", "normal", """{"modes":[{"value":"quiet"},{"value":"normal"},{"value":"turbo"}]}"""),
                cap("toggle", "pause", false)), listOf(reading("battery_level", 92, "unit.percent"))),
            device("showroom_intercom", "Домофон подъезда", "showroom_hall", "openable", listOf(onOff(false))),
            device("showroom_curtain", "Шторы", "showroom_bedroom", "openable.curtain", listOf(onOff(false), cap("range", "open", 40, percent))),
            device("showroom_light", "Люстра", "showroom_living", "light", listOf(onOff(true), cap("range", "brightness", 70, percent),
                cap("color_setting", "temperature_k", 4500, """{"temperature_k":{"min":2700,"max":6500},"color_scene":{"scenes":[{"id":"night"}]}}"""))),
            device("showroom_bedroom_light", "Ночник", "showroom_bedroom", "light", listOf(onOff(false))),
            device("showroom_socket", "Чайник", "showroom_kitchen", "socket", listOf(onOff(false)), listOf(reading("power", 0, "unit.watt"))),
        ),
        scenarios = listOf(HomeScenario("showroom_leave", "Я ухожу", true), HomeScenario("showroom_night", "Ночь", true), HomeScenario("showroom_movie", "Кино", true)),
    )
}
