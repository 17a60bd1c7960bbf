/*
 * Connects the tablet to a Yandex account through the auth SDK, stores the token with
 * YandexCredentials, and shows the account's homes, rooms, devices and scenarios from a single
 * user/info response. Both network actions in this file, refresh and runScenario, go through
 * runOperation. It reads the stored token, refuses to start while another request is running, and
 * reports every error in the shared message state. The composable remembers its state in
 * MutableState values and passes them to these helpers, so the helpers update the screen directly.
 * The chosen home id is kept in the "yandex_display" preferences under "home".
 */
package com.ralnenia.smarthomepanel

import android.content.Context
import android.content.SharedPreferences
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.yandex.authsdk.YandexAuthLoginOptions
import com.yandex.authsdk.YandexAuthOptions
import com.yandex.authsdk.YandexAuthResult
import com.yandex.authsdk.YandexAuthSdk
import java.net.URLEncoder
import java.text.DateFormat
import java.util.Date
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * showDiagnostics only sets the starting value of the diagnostics toggle. The homes, devices and
 * scenarios section is drawn only while that toggle is on and data has been loaded.
 */
@Composable
fun YandexSettings(showDiagnostics: Boolean = false) {
  val context = LocalContext.current
  val credentials = remember { YandexCredentials(context) }
  val preferences = remember { context.getSharedPreferences("yandex_display", Context.MODE_PRIVATE) }
  val scope = rememberCoroutineScope()
  // This value is read from stored credentials once. After that it changes only on login, on
  // delete, or when runOperation finds no token or gets a 401.
  val connected = remember { mutableStateOf(credentials.read() != null) }
  val busy = remember { mutableStateOf(false) }
  val data = remember { mutableStateOf<JSONObject?>(null) }
  val message = remember { mutableStateOf<String?>(null) }
  val lastSync = remember { mutableStateOf<Long?>(null) }
  // An empty string means no home is selected. Devices are then matched against an empty
  // household_id, so usually none are listed.
  val selectedHome = remember { mutableStateOf(preferences.getString("home", "").orEmpty()) }
  val confirmScenario = remember { mutableStateOf<JSONObject?>(null) }
  val diagnostics = remember { mutableStateOf(showDiagnostics) }
  val sdk = remember { YandexAuthSdk.create(YandexAuthOptions(context)) }
  val launcher =
    rememberLauncherForActivityResult(sdk.getContract()) { result: YandexAuthResult ->
      when (result) {
        is YandexAuthResult.Success -> {
          try {
            // If save throws, connected stays unchanged and only the error message is set.
            // Clearing data and lastSync keeps a previous account's snapshot off the screen until
            // refresh completes.
            credentials.save(result.token.value, result.token.expiresIn)
            connected.value = true
            data.value = null
            lastSync.value = null
            // runOperation reads the token back from credentials, so this call depends on save
            // having stored it first.
            refresh(preferences, data, lastSync, selectedHome, message, credentials, scope, busy, connected)
          } catch (_: Exception) {
            message.value = "Не удалось сохранить подключение. Повторите вход."
          }
        }
        is YandexAuthResult.Failure -> {
          message.value = "Вход не завершён. Проверьте настройку приложения в Яндекс OAuth и повторите."
        }
        YandexAuthResult.Cancelled -> {
          message.value = "Вход отменён."
        }
      }
    }
  Text("Яндекс Умный дом", color = gold, style = MaterialTheme.typography.titleMedium)
  Text(if (connected.value) "Аккаунт подключён" else "Аккаунт не подключён")
  if (!connected.value) {
    Button(
      onClick = {
        try {
          // Starting the auth activity can throw, so the failure is turned into a message instead
          // of crashing the screen.
          launcher.launch(YandexAuthLoginOptions())
        } catch (e: Exception) {
          message.value = "Не удалось открыть вход Яндекса."
        }
      },
      enabled = !busy.value,
    ) { Text("Войти в Яндекс") }
  }
  // Runs once, on first composition. refresh only launches work into scope, so this block returns
  // at once.
  LaunchedEffect(Unit) {
    if (connected.value) refresh(preferences, data, lastSync, selectedHome, message, credentials, scope, busy, connected)
  }
  if (connected.value) {
    Row(
      horizontalArrangement = Arrangement.Start,
      verticalAlignment = Alignment.Top
    ) {
      TextButton(onClick = { refresh(preferences, data, lastSync, selectedHome, message, credentials, scope, busy, connected) }, enabled = !busy.value) { Text("Обновить данные") }
      // Clears every key in "yandex_display", including the saved home. The account's permission
      // itself stays in place, which the message tells the user.
      TextButton(
        onClick = {
          credentials.clear()
          preferences.edit().clear().apply()
          connected.value = false
          data.value = null
          lastSync.value = null
          selectedHome.value = ""
          message.value = "Подключение удалено с планшета. Разрешение можно отозвать в Яндекс ID."
        },
        enabled = !busy.value,
      ) { Text("Удалить подключение") }
    }
  }
  if (busy.value) LinearProgressIndicator(Modifier.fillMaxWidth())
  lastSync.value?.let {
    Text(
      "Последнее обновление: ${DateFormat.getTimeInstance().format(Date(it))}. Показания — на момент обновления.",
      style = MaterialTheme.typography.bodySmall,
    )
  }
  message.value?.let {
    Text(it, modifier = Modifier.padding(vertical = 8.dp), color = gold)
  }
  if (connected.value) {
    TextButton(
      onClick = { diagnostics.value = !diagnostics.value },
    ) {
      Text(if (diagnostics.value) "Скрыть сведения об устройствах" else "Сведения об устройствах")
    }
  }
  if (diagnostics.value) data.value?.let { json ->
    val households = objects(json, "households")
    if (households.size > 1) Text("Выберите дом")
    households.forEach { h ->
      FilterChip(
        selected = selectedHome.value == h.optString("id"),
        onClick = {
          selectedHome.value = h.optString("id")
          preferences.edit().putString("home", selectedHome.value).apply()
        },
        label = { Text(h.optString("name")) },
        enabled = !busy.value,
      )
    }
    // Rooms are not filtered by home, so the room count covers every household in the response.
    val devices = objects(json, "devices").filter { it.optString("household_id") == selectedHome.value }
    val rooms = objects(json, "rooms").associate { it.optString("id") to it.optString("name") }
    Text("${devices.size} устройств · ${rooms.size} комнат", style = MaterialTheme.typography.titleSmall)
    if (devices.isEmpty()) Text("Нет устройств для выбранного дома.", style = MaterialTheme.typography.bodySmall)
    if (devices.isNotEmpty()) {
      // Rooms that contain at least one device of the selected home, with their device count
      val grouped = rooms.mapNotNull { (id, n) -> devices.count { it.optString("room") == id }.takeIf { it > 0 }?.let { "$n · $it" } }
      // For example, rooms {r1: "Kitchen", r2: "Hall"} with two selected-home devices in r1 and
      // none in r2 give the text "Kitchen · 2".
      Text(grouped.joinToString("   "), color = white.copy(alpha = 0.58f), style = MaterialTheme.typography.bodySmall)
    }
    if (diagnostics.value) devices.forEach { d ->
      val cap = objects(d, "capabilities").firstOrNull { it.optString("type") == "devices.capabilities.on_off" }
      // A value that is missing or not a Boolean gives null, which is shown as "Состояние
      // неизвестно".
      val on = cap?.optJSONObject("state")?.opt("value") as? Boolean
      Column(Modifier.fillMaxWidth().padding(vertical = 5.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        Text(d.optString("name"), color = white)
        Text(rooms[d.optString("room")] ?: "Без комнаты", style = MaterialTheme.typography.bodySmall)
        objects(d, "properties").forEach { p ->
          val s = p.optJSONObject("state")
          val prm = p.optJSONObject("parameters")
          // Only temperature and humidity get translated labels. Any other instance name is shown
          // as it comes, and an empty string if parameters is missing.
          val name = when (prm?.optString("instance").orEmpty()) { "temperature" -> "Температура"; "humidity" -> "Влажность"; else -> prm?.optString("instance").orEmpty() }
          // Both a missing state and an explicit JSON null show "нет данных".
          val value = s?.opt("value")?.takeIf { it != JSONObject.NULL } ?: "нет данных"
          val unit = prm?.optString("unit").orEmpty()
          Text("$name: $value $unit", style = MaterialTheme.typography.bodySmall)
        }
        if (cap != null) Text(when (on) { true -> "Включено"; false -> "Выключено"; else -> "Состояние неизвестно" })
      }
    }
    Text("Сценарии аккаунта", style = MaterialTheme.typography.titleSmall)
    Text("Яндекс не передаёт дом сценария в этом списке. Здесь показаны сценарии всего аккаунта.", style = MaterialTheme.typography.bodySmall)
    if (objects(json, "scenarios").isEmpty()) Text("Сценариев пока нет.")
    // A button is enabled only when nothing is running and is_active is true. Inactive scenarios
    // stay listed but are labelled as unavailable.
    objects(json, "scenarios").forEach { s ->
      TextButton(onClick = { confirmScenario.value = s }, enabled = !busy.value && s.optBoolean("is_active")) { Text(s.optString("name") + if (!s.optBoolean("is_active")) " · недоступен" else " · Запустить") }
    }
  }
  // Tapping a scenario only stores it here. The request is sent from the dialog's confirm button,
  // which clears the dialog first so it closes even if runOperation returns early because busy is
  // set.
  confirmScenario.value?.let { s ->
    AlertDialog(
      onDismissRequest = { confirmScenario.value = null },
      confirmButton = { TextButton(onClick = { confirmScenario.value = null; runOperation(credentials, scope, busy, connected, data, message, lastSync) { token -> runScenario(token, s, message) } }) { Text("Запустить") } },
      dismissButton = { TextButton(onClick = { confirmScenario.value = null }) { Text("Отмена") } },
      title = { Text("Запустить «${s.optString("name")}»?") },
      text = { Text("Действие локальной сцены выполняется мгновенно из списка. Запуск будет отправлен через Яндекс.") },
    )
  }
}

/**
 * Shared wrapper for token-based requests. It supplies the token to action on scope and maps the
 * outcome into message, connected, data and lastSync.
 */
private fun runOperation(credentials: YandexCredentials, scope: CoroutineScope, busy: MutableState<Boolean>, connected: MutableState<Boolean>, data: MutableState<JSONObject?>, message: MutableState<String?>, lastSync: MutableState<Long?>, action: suspend (String) -> Unit) {
  // A second tap while a request is pending is dropped without any message.
  if (busy.value) return
  val token = credentials.read()
  // A missing token puts the screen back into the disconnected state before any request is made.
  if (token == null) { connected.value = false; data.value = null; message.value = "Подключите аккаунт Яндекса."; return }
  // busy is set before launching and cleared in finally. This re-enables the buttons after
  // success, API error or any other failure.
  busy.value = true; message.value = null
  scope.launch {
    // Cancellation is rethrown so that cancelling the scope, for example when the composable
    // leaves the screen, is not reported as a network error.
    try { action(token) } catch (e: CancellationException) { throw e } catch (e: YandexApiException) {
      // A rejected token drops the stored connection
      if (e.httpCode == 401) { credentials.clear(); connected.value = false; data.value = null; lastSync.value = null }
      // Other HTTP codes keep the connection and only show the exception's message.
      message.value = e.message
    } catch (_: Exception) { message.value = "Не удалось завершить запрос. Проверьте интернет. Состояние могло измениться — обновите данные перед повтором команды." } finally { busy.value = false }
  }
}

/**
 * Loads user/info into data and keeps the selected home valid for the new response.
 */
private fun refresh(preferences: SharedPreferences, data: MutableState<JSONObject?>, lastSync: MutableState<Long?>, selectedHome: MutableState<String>, message: MutableState<String?>, credentials: YandexCredentials, scope: CoroutineScope, busy: MutableState<Boolean>, connected: MutableState<Boolean>) {
  runOperation(credentials, scope, busy, connected, data, message, lastSync) { token ->
    val json = YandexHomeApi.request(token, "user/info")
    // data and lastSync are updated before the home check, so the snapshot time reflects when the
    // response arrived.
    data.value = json; lastSync.value = System.currentTimeMillis()
    val ids = objects(json, "households")
    // Keep the saved home if it still exists, otherwise fall back to the only one (or none)
    if (ids.none { it.optString("id") == selectedHome.value }) {
      // For example, saved "h1" with households [h2] switches to "h2". With [h2, h3] it becomes
      // "", so the user has to pick a home. The new value is saved even when it is empty.
      selectedHome.value = ids.singleOrNull()?.optString("id").orEmpty()
      preferences.edit().putString("home", selectedHome.value).apply()
    }
    // This success message replaces the null that runOperation set before the request.
    message.value = "Данные обновлены."
  }
}

/** Asks Yandex to run scenario [s] and tells in [message] that the launch was accepted. */
private suspend fun runScenario(token: String, s: JSONObject, message: MutableState<String?>) {
  // The id is URL-encoded so that it stays a single path segment. An empty JSONObject is passed as
  // the third argument.
  YandexHomeApi.request(token, "scenarios/${URLEncoder.encode(s.optString("id"), "UTF-8")}/actions", JSONObject())
  // This only confirms the request returned without throwing. data is not refreshed, so the device
  // states shown stay as they were.
  message.value = "Яндекс принял запуск «${s.optString("name")}»."
}
