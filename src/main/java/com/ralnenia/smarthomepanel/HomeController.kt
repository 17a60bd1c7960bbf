/*
 * Holds the panel's state: the last parsed snapshot from the Yandex smart home API, connection
 * flags, and per-home layout choices kept in the yandex_display SharedPreferences. Getters filter
 * the snapshot by selectedHome and apply the hidden keys, the saved order and any optimistic
 * values. Layout setters write prefs and bump tileRevision or bindingVersion so Compose readers
 * recompute. Network work goes through execute, which allows one request at a time and reports
 * failures through message and stale. Commands and scenario runs end by reloading user/info; in
 * demo mode they change only local state.
 */
package com.ralnenia.smarthomepanel

import java.util.Locale
import android.content.Context
import android.content.SharedPreferences
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.net.URLEncoder
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

val defaultCategories = listOf("Вода", "Климат", "Робот-пылесос", "Домофон", "Шторы")

/**
 * Gives a sort rank for a room name after trimming and lowercasing it in the Russian locale: "
 * Кухня" gives 2, and any name outside the list gives 100.
 */
fun preferredRoomOrder(name: String): Int {
    val priority = listOf("спальня", "прихожая", "кухня", "коридор", "детская", "гостиная")
    val index = priority.indexOf(name.trim().lowercase(Locale.forLanguageTag("ru")))
    return if (index >= 0) index else 100
}

class HomeController(
    context: Context,
    private val scope: CoroutineScope,
    initialSnapshot: HomeSnapshot? = null,
    internal val demoMode: Boolean = false,
) {
    private val credentials = YandexCredentials(context)
    /**
     * Most keys include selectedHome, so layouts differ per home; hidden_v2, order_v2, icon,
     * room-art and water-inversion keys are shared across homes.
     */
    private val prefs = context.getSharedPreferences("yandex_display", Context.MODE_PRIVATE)
    var snapshot: HomeSnapshot? by mutableStateOf(initialSnapshot); private set
    var connected by mutableStateOf(initialSnapshot != null); private set
    var busy by mutableStateOf(false); private set
    var stale by mutableStateOf(false); private set
    var message by mutableStateOf<String?>(null)
    var lastSync by mutableStateOf<Long?>(null); private set
    /**
     * Demo mode starts on a fixed home id instead of reading the saved "home" key.
     */
    var selectedHome by mutableStateOf(if (demoMode) "nova_showroom" else prefs.getString("home", "") ?: ""); private set
    /**
     * Entries are prefixed keys such as "device:<id>", "room:<id>" and "scenario:<id>".
     */
    var hidden by mutableStateOf(prefs.getStringSet("hidden_v2", emptySet())!!.toSet()); private set
    var order by mutableStateOf((prefs.getString("order_v2", "") ?: "").split("|").filter(String::isNotBlank)); private set
    var icons by mutableStateOf<Map<String, Int>>(emptyMap()); private set
    /**
     * Pref-backed getters read this counter so that Compose records them as dependent on it; each
     * pref write below increments it, which makes them recompute.
     */
    private var tileRevision by mutableIntStateOf(0)
    private var optimistic by mutableStateOf<Map<String, Any?>>(emptyMap())
    var scenarioFeedback by mutableStateOf<Map<String, String>>(emptyMap()); private set
    var leakLatched by mutableStateOf(prefs.getBoolean("leak_latched:$selectedHome", false)); private set
    /**
     * Holds a whole command batch that commandMany held back; confirmSafety resends it with
     * confirmed set, and dismissSafety drops it.
     */
    var safetyConfirmation by mutableStateOf<List<Triple<HomeDevice, HomeCapability, Any?>>?>(null); private set
    private var bindingVersion by mutableIntStateOf(0)
    fun dismissSafety() { safetyConfirmation = null }
    /**
     * The resend still passes commandMany's stale, busy and offline checks; only the leak hold is
     * skipped.
     */
    fun confirmSafety() { val queued = safetyConfirmation ?: return; safetyConfirmation = null; commandMany(queued, confirmed = true) }

    // Overlays pending optimistic values onto the device's capabilities.
    private fun projected(device: HomeDevice) = device.copy(capabilities = device.capabilities.map { capability -> optimistic["${device.id}:${capability.type}:${capability.instance}"]?.let { capability.copy(value = it) } ?: capability })
    val allDevices: List<HomeDevice> get() = (snapshot?.devices.orEmpty()).filter { it.home == selectedHome }.map(::projected)
    /**
     * A device counts as climate either by its category, or as a sensor-category device with a
     * numeric reading for one of the listed instances.
     */
    val climateDevices: List<HomeDevice> get() = allDevices.filter { it.category == "Климат" || it.category == "Датчики" && listOf("temperature", "humidity", "co2_level", "pressure", "", "pm2.5_density").any { instance -> it.reading(instance) != null } }
    val alerts: List<Pair<HomeDevice, String>> get() = allDevices.mapNotNull { device -> device.critical()?.let { device to it } }
    fun canControl(device: HomeDevice) = !busy && !stale && !device.offline
    val categorySelection: List<String> get() { tileRevision; return (prefs.getString("categories:$selectedHome", null)?.split("|")?.filter(String::isNotBlank) ?: defaultCategories).map { if (it == "") "" else it }.distinct() }
    val dashboardCategories: List<String> get() = categorySelection.filter { it in defaultCategories }.distinct()
    /**
     * Works on raw snapshot devices, so hidden devices are included; unnamed categories compare
     * with HomeDevice.category.
     */
    fun systemCandidates(category: String): List<HomeDevice> = (snapshot?.devices.orEmpty()).filter { it.home == selectedHome && when (category) { "Отопление" -> it.type.startsWith("devices.types.thermostat"); "Вода" -> it.waterControl != null; "Домофон" -> it.onOff != null; "Шторы" -> it.capabilities.any { c -> c.type == "devices.capabilities.range" && c.instance == "open" }; else -> it.category == category } }
    /**
     * Stored ids that no longer match a device of the selected home are skipped.
     */
    fun systemDevices(category: String): List<HomeDevice> { tileRevision; val assigned = prefs.getStringSet("system:$selectedHome:$category", emptySet()).orEmpty(); return allDevices.filter { it.id in assigned } }
    fun assignSystem(category: String, id: String) {
        // Limits are two devices for Вода and three for any unnamed category, with no limit for
        // the other three; removing a device is never limited.
        val key = "system:$selectedHome:$category"; val current = prefs.getStringSet(key, emptySet()).orEmpty(); val limit = when(category){"Отопление"->null;"Вода"->2;"Домофон"->null;"Шторы"->null;else->3}
        if (id !in current && limit != null && current.size >= limit) { message="Можно выбрать до $limit устройств"; return }
        prefs.edit().putStringSet(key, if (id in current) current - id else current + id).apply(); tileRevision++
    }
    /**
     * A saved choice wins, clamped to 0..2. Otherwise the name decides: "ворот" or "калитк" gives
     * 1, "шлагбаум" gives 2, anything else 0. Hidden devices are not in devices, so they fall back
     * to 0.
     */
    fun intercomIconIndex(deviceId: String): Int { tileRevision; val key="intercom_icon:$selectedHome:$deviceId"; if(prefs.contains(key)) return prefs.getInt(key,0).coerceIn(0,2); val name=devices.find{it.id==deviceId}?.name.orEmpty().lowercase(Locale.forLanguageTag("ru")); return when{name.contains("ворот")||name.contains("калитк")->1; name.contains("шлагбаум")->2; else->0} }
    fun setIntercomIcon(deviceId: String, index: Int) { prefs.edit().putInt("intercom_icon:$selectedHome:$deviceId", index.coerceIn(0,2)).apply(); tileRevision++ }
    fun waterInverted(id: String): Boolean { tileRevision; return prefs.getBoolean("water_inverted:$id", false) }
    fun invertWater(id: String) { prefs.edit().putBoolean("water_inverted:$id", !waterInverted(id)).apply(); tileRevision++ }
    /**
     * With no saved list, defaults to the first six non-hidden rooms in rooms order;
     * ensureFavorites stores that default once.
     */
    val roomFavorites: List<String> get() { tileRevision; return prefs.getString("favorite_rooms:$selectedHome", null)?.split("|")?.filter(String::isNotBlank) ?: rooms.filterNot { "room:${it.id}" in hidden }.take(6).map(HomeRoom::id) }
    /**
     * Keeps only ids of rooms still in the selected home, in saved order, capped at the 11
     * home-screen slots.
     */
    val dashboardRooms: List<HomeRoom> get() = roomFavorites.mapNotNull { id -> snapshot?.rooms?.firstOrNull { it.id == id && it.home == selectedHome } }.take(11)
    /**
     * Seeds the category list once per home under the systems_v6 flag, then stores the current
     * favorite rooms if none are saved yet.
     */
    private fun ensureFavorites() { if (snapshot==null || selectedHome.isBlank()) return; if (!prefs.getBoolean("systems_v6:$selectedHome", false)) { prefs.edit().putString("categories:$selectedHome", defaultCategories.joinToString("|")).putBoolean("systems_v6:$selectedHome", true).apply(); tileRevision++ }; if (!prefs.contains("favorite_rooms:$selectedHome")) prefs.edit().putString("favorite_rooms:$selectedHome", roomFavorites.joinToString("|")).apply() }
    fun toggleRoom(room: HomeRoom) { val current = roomFavorites; if (room.id !in current && current.size >= 11) { message = "На главном экране 11 мест для комнат. Сначала уберите одну из комнат."; return }
        prefs.edit().putString("favorite_rooms:$selectedHome", (if (room.id in current) current - room.id else current + room.id).joinToString("|")).apply(); tileRevision++ }
    /**
     * For example, ids [a,b,c] with c moved by -1 become [a,c,b]; a target index out of range
     * leaves everything unchanged.
     */
    fun moveRoom(room: HomeRoom, delta: Int) { val ids=roomFavorites.toMutableList(); val index=ids.indexOf(room.id); val new=index+delta; if(index>=0&&new in ids.indices){ ids.removeAt(index); ids.add(new, room.id); prefs.edit().putString("favorite_rooms:$selectedHome", ids.joinToString("|")).apply(); tileRevision++ } }
    fun toggleCategory(category: String) { val current = categorySelection; if (category !in current && current.size >= 5) { message = "Сначала скройте одну из плиток."; return }; prefs.edit().putString("categories:$selectedHome", (if (category in current) current - category else current + category).joinToString("|")).apply(); tileRevision++ }
    fun moveCategory(category: String, delta: Int) { val ids = categorySelection.toMutableList(); val i = ids.indexOf(category); val n = i + delta; if (i >= 0 && n in ids.indices) { ids.removeAt(i); ids.add(n, category); prefs.edit().putString("categories:$selectedHome", ids.joinToString("|")).apply(); tileRevision++ } }
    /** The shown categories, in their home-screen order (the saved category selection). */
    val visibleCategories: List<String> get() = categorySelection
    val categoryOrder: List<String> get() = categorySelection
    /** Saves the shown categories in the order of [order]; shown ones it leaves out keep their place after it. */
    fun setCategoryOrder(order: List<String>) { prefs.edit().putString("categories:$selectedHome", PanelSelection.ordered(categorySelection, order).joinToString("|")).apply(); tileRevision++ }

    /**
     * Art is stored under the bare room id, defaults to roomArtworkIndex of the name, and is
     * clamped to the 13 choices 0..12; cycling wraps 12 back to 0.
     */
    fun roomArt(room: HomeRoom): Int { tileRevision; return prefs.getInt(room.id, roomArtworkIndex(room.name)).coerceIn(0, 12) }
    fun cycleRoomArt(room: HomeRoom) { prefs.edit().putInt(room.id, (roomArt(room) + 1) % 13).apply(); tileRevision++ }
    fun sensor(room: String, instance: String): String? { tileRevision; return prefs.getString("sensor:$room:$instance", null) }
    /**
     * A null id removes the key, so the room returns to automatic sensor choice.
     */
    fun setSensor(room: String, instance: String, id: String?) { prefs.edit().putString("sensor:$room:$instance", id).apply(); tileRevision++ }
    /**
     * A pinned sensor wins even when it has no reading, and then the result is null. Otherwise
     * sensor-type devices come first: a single reading is used, and two or more give null. Other
     * devices are consulted only when no sensor-type device has the reading.
     */
    fun roomReading(room: String, instance: String): HomeReading? {
        val devices=allDevices.filter{it.room==room }; sensor(room,instance)?.let{selected->return devices.firstOrNull{it.id==selected}?.reading(instance)}
        val exclusive=devices.filter{it.type.startsWith("devices.types.sensor")}.mapNotNull{it.reading(instance)}
        return if (exclusive.isNotEmpty()) exclusive.singleOrNull() else devices.mapNotNull{it.reading(instance)}.singleOrNull()
    }

    val devices: List<HomeDevice> get() = allDevices.filterNot { "device:${it.id}" in hidden }
    /**
     * Rooms placed by move keep their saved index; the rest sort after them at 1000 plus
     * preferredRoomOrder, so an unplaced "Кухня" ranks 1002 and an unknown name 1100.
     */
    val rooms: List<HomeRoom> get() = (snapshot?.rooms.orEmpty()).filter { it.home == selectedHome }.sortedBy { order.indexOf("room:${it.id}").let { i -> if (i >= 0) i else 1000 + preferredRoomOrder(it.name) } }
    val scenarios: List<HomeScenario> get() = (snapshot?.scenarios.orEmpty()).filterNot { "scenario:${it.id}" in hidden }.sortedBy { order.indexOf("scenario:${it.id}").let { i -> if (i >= 0) i else Int.MAX_VALUE } }
    fun moonScenario(deviceId: String): String? { bindingVersion; return prefs.getString("moon:$deviceId", null) }
    fun bindMoon(deviceId: String, scenarioId: String?) { prefs.edit().putString("moon:$deviceId", scenarioId).apply(); bindingVersion++ }

    fun chooseHome(id: String) { selectedHome = id; leakLatched = prefs.getBoolean("leak_latched:$selectedHome", false); if (!demoMode) prefs.edit().putString("home", id).apply(); ensureFavorites() }
    fun toggleHidden(key: String) { hidden = if (key in hidden) hidden - key else hidden + key; prefs.edit().putStringSet("hidden_v2", hidden).apply() }
    /**
     * Saves the reordered keys first in order, then the remaining saved keys; keys from other
     * lists keep their relative order.
     */
    fun move(key: String, keys: List<String>, delta: Int) { val ids = keys.toMutableList(); val i = ids.indexOf(key); val n = i + delta; if (i >= 0 && n in ids.indices) { ids.removeAt(i); ids.add(n, key); order = ids + order.filterNot(keys::contains); prefs.edit().putString("order_v2", order.joinToString("|")).apply() } }
    fun icon(id: String) = icons[id] ?: prefs.getInt("icon:$id", 0)
    /**
     * Six icon choices wrap from 5 to 0; the icons map keeps the new value in state so readers
     * update at once.
     */
    fun cycleIcon(id: String) { val next = (icon(id) + 1) % 6; icons = icons + (id to next); prefs.edit().putInt("icon:$id", next).apply() }

    /**
     * Clears in-memory state only; saved layout choices stay.
     */
    private fun forget() { optimistic = emptyMap(); safetyConfirmation = null; scenarioFeedback = emptyMap(); snapshot = null; lastSync = null; connected = false; stale = false }

    private suspend fun load(token: String) {
        val value = HomeSnapshot.parse(YandexHomeApi.request(token, "user/info"))
        // stale clears only after a successful parse. The saved home is read again, and if the new
        // data lacks it, the first home is chosen, or an empty id when there are none.
        snapshot = value; stale = false; lastSync = System.currentTimeMillis(); selectedHome = prefs.getString("home", "").orEmpty()
        if (value.homes.none { it.first == selectedHome }) chooseHome(value.homes.firstOrNull()?.first.orEmpty())
        val saved = prefs.getBoolean("leak_latched:$selectedHome", false)
        // The leak latch is sticky: a saved true, or any device of the home reporting a water_leak
        // event "leak", sets it and writes it back. Nothing here clears it.
        leakLatched = saved || value.devices.any { it.home==selectedHome && it.event("water_leak") == "leak" }
        if(leakLatched) prefs.edit().putBoolean("leak_latched:$selectedHome",true).apply()
        hidden = prefs.getStringSet("hidden_v2", emptySet())!!.toSet(); ensureFavorites()
    }
    private fun execute(action: suspend (String) -> Unit) {
        // A call made while busy is dropped, and a missing token clears the state instead of
        // sending.
        if (busy) return; val token = credentials.read(); if (token == null) { forget(); return }; connected = true; busy = true
        scope.launch {
            // Cancellation is rethrown. An API error shows its message, and a 401 also deletes the
            // credentials; any other error shows a generic no-connection text. finally always
            // resets busy and the optimistic values.
            try { action(token) }
            catch (error: CancellationException) { throw error }
            catch (error: YandexApiException) { stale = true; message = error.message; if (error.httpCode == 401) { credentials.clear(); forget() } }
            catch (_: Exception) { stale = true; message = "Нет связи. Показания могут быть устаревшими. Обновите данные перед повтором команды." }
            finally { optimistic = emptyMap(); busy = false }
        }
    }
    fun refresh() { if (demoMode) { message = "Витрина: показаны демонстрационные данные."; return }; execute { load(it) } }
    fun command(device: HomeDevice, capability: HomeCapability, value: Any) = commandMany(listOf(Triple(device, capability, value)))
    fun commandMany(commands: List<Triple<HomeDevice, HomeCapability, Any?>>, confirmed: Boolean = false) {
        if (stale || busy || commands.isEmpty()) return
        // forEach is inline, so return exits commandMany: one missing or offline device cancels
        // the whole batch.
        commands.forEach { queued -> val current = allDevices.find { it.id == queued.first.id }; if (current == null || current.offline) { message = "Устройство не в сети. Обновите данные или откройте Яндекс."; return } }
        if (demoMode) { val base = snapshot ?: return; val changed = commands.associate { "${it.first.id}:${it.second.type}:${it.second.instance}" to it.third }; snapshot = base.copy(devices = base.devices.map { d -> d.copy(capabilities = d.capabilities.map { c -> changed["${d.id}:${c.type}:${c.instance}"]?.let { c.copy(value = it) } ?: c }) }); message = "Демо-команда выполнена. На реальные устройства команды не отправляются."; return }
        // While a leak is latched, on/off commands for assigned system devices wait for confirmation.
        if (!confirmed) commands.forEach { (device, capability, value) -> if (capability.type == "devices.capabilities.on_off" && leakLatched && systemDevices("Вода").any { it.id == device.id } && value == !waterInverted(device.id)) { safetyConfirmation = commands; return } }
        // The hold above applies only to on/off values equal to the negated inversion flag, that
        // is, true normally and false on an inverted device, and it holds the entire batch.
        execute { token ->
            message = "Отправляем команду…"
            // Builds one devices entry per command, each with a single action carrying its type
            // and a state of instance and value.
            val body = JSONObject().put("devices", JSONArray().apply { commands.forEach { put(JSONObject().put("id", it.first.id).put("actions", JSONArray().put(JSONObject().put("type", it.second.type).put("state", JSONObject().put("instance", it.second.instance).put("value", it.third))))) } })
            val response = YandexHomeApi.request(token, "devices/actions", body)
            // A command counts as done only when the response lists its device id with a
            // capability of the same type and instance whose action_result status is DONE.
            val done = commands.count { (device, capability) -> objects(response, "devices").firstOrNull { it.optString("id") == device.id }?.let { item -> objects(item, "capabilities").any { it.optString("type") == capability.type && it.optJSONObject("state")?.optString("instance") == capability.instance && it.optJSONObject("state")?.optJSONObject("action_result")?.optString("status") == "DONE" } } == true }
            // stale is set before reloading so that controls stay disabled if load throws; a
            // successful load clears it. For example, 2 of 3 confirmed shows "Подтверждено: 2 из
            // 3".
            message = if (done == commands.size) "Команда выполнена" else "Подтверждено: $done из ${commands.size}. Проверьте устройства."; stale = true; load(token)
        }
    }
    /** "scenario:<id>" keys of the scenario runs still waiting for Yandex's answer. */
    val pending: Set<String> get() = if (busy) scenarioFeedback.filterValues(String::isEmpty).keys.mapTo(mutableSetOf()) { "scenario:$it" } else emptySet()
    fun runScenario(id: String) { snapshot?.scenarios?.firstOrNull { it.id == id }?.let(::run) }
    fun run(scenario: HomeScenario) {
        if (!scenario.active || stale || busy) return
        if (demoMode) { scenarioFeedback = scenarioFeedback + (scenario.id to "Демо запущено"); message="Сценарий показан в витрине. Реальные устройства не затронуты."; return }
        // An empty feedback string marks the run as in flight, which pending reports while busy.
        // The id is URL-encoded as a path segment. A failure updates the feedback and then
        // rethrows, so execute still sets stale and message.
        execute { token -> scenarioFeedback = scenarioFeedback + (scenario.id to "")
            try { YandexHomeApi.request(token, "scenarios/${URLEncoder.encode(scenario.id, "UTF-8")}/actions", JSONObject()) } catch (error: Exception) { scenarioFeedback = scenarioFeedback + (scenario.id to "Не удалось запустить"); throw error }
            // If the reload after an accepted run fails, the feedback keeps the acceptance and
            // adds that no new data arrived.
            try { scenarioFeedback = scenarioFeedback + (scenario.id to "Запуск принят"); message = "Яндекс принял запуск «${scenario.name}». Результат действий проверяйте по устройствам."; stale = true; load(token) } catch(error: Exception) { scenarioFeedback = scenarioFeedback + (scenario.id to "Запуск принят · нет новых данных"); throw error }
        }
    }
}
