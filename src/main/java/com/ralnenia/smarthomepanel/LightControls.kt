/*
 * Renders the control rows for a light device and the menu that binds it to a scenario. The light
 * controls read the device's color-setting and brightness capabilities, plus the scenarios and
 * moon binding kept by HomeController. Every user action is sent back through the controller.
 * Preset and scene chips send their value immediately. The brightness slider keeps a local value
 * and sends one snapped value when the drag ends.
 */
package com.ralnenia.smarthomepanel

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Reads the temperature_k range, defaulting to 2000..9000, clamps three fixed presets into it and
 * drops duplicates. For example, 3000..5000 gives 3000, 4500 and 5000, while 4000..4000 keeps only
 * the first label at 4000.
 */
internal fun lightPresets(cap: HomeCapability): List<Pair<String, Int>> {
    val range = cap.parameters.optJSONObject("temperature_k") ?: return emptyList()
    val min = range.optInt("min", 2000); val max = range.optInt("max", 9000)
    if (min > max) return emptyList()
    return listOf("Вечерний" to 2700, "Чтение" to 4500, "Дневной" to 5600).map { (label, value) ->
        label to value.coerceIn(min, max)
    }.distinctBy { it.second }
}

/**
 * Snaps a slider value to a grid that starts at the lower bound, with the step taken from
 * precision. For example, min 0, precision 5 and value 62.4 give 12.48 steps, rounded to 12, which
 * yields 60. A precision that is zero, negative or not finite falls back to 1.
 */
internal fun brightnessValue(value: Float, cap: HomeCapability): Double {
    val min = cap.bounds?.optDouble("min", 0.0) ?: 0.0
    val max = cap.bounds?.optDouble("max", 100.0) ?: 100.0
    val step = (cap.bounds?.optDouble("precision", 1.0) ?: 1.0).takeIf { !it.isNaN() && !it.isInfinite() && it > 0 } ?: 1.0
    val steps = ((value - min) / step).let { kotlin.math.round(it) }
    return (min + steps * step).coerceIn(min, max)
}

@Composable
internal fun LightControls(device: HomeDevice, controller: HomeController) {
    // Every control here is disabled while the controller is busy or its data is stale.
    val enabled = !controller.busy && !controller.stale
    // Only the first capability of each matching type is used.
    val color = device.capabilities.firstOrNull { it.type == "devices.capabilities.color_setting" }
    val brightness = device.capabilities.firstOrNull { it.type == "devices.capabilities.range" && it.instance == "brightness" }
    if (color != null) {
        val presets = lightPresets(color)
        if (presets.isNotEmpty()) {
            Text("Оттенок белого света", color = gold)
            Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                presets.forEach { (label, value) ->
                    val selected = color.instance == "temperature_k" && color.number?.toInt() == value
                    // The command goes out on a copy set to the temperature_k instance, so it
                    // targets colour temperature even when the capability currently reports a
                    // scene.
                    FilterChip(
                        selected = selected,
                        onClick = { controller.command(device, color.copy(instance = "temperature_k"), value) },
                        enabled = enabled,
                        label = { Text("$label · $value K") },
                    )
                }
            }
        }
        // Of the color_scene scenes, only entries whose id is "night" are kept.
        val nightScenes = color.parameters.optJSONObject("color_scene")?.let { objects(it, "scenes") }.orEmpty().filter { it.optString("id") == "night" }
        if (nightScenes.isNotEmpty()) {
            Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                nightScenes.forEach { scene ->
                    val id = scene.optString("id")
                    FilterChip(
                        selected = color.instance == "scene" && color.value == id,
                        onClick = { controller.command(device, color.copy(instance = "scene"), id) },
                        enabled = enabled,
                        label = { Text(when (id) { "night" -> "Ночник"; "candle" -> "Свеча"; "reading" -> "Чтение · режим лампы"; "rest" -> "Отдых"; "movie" -> "Кино"; "romance" -> "Романтика"; else -> instanceLabel(id) }) },
                    )
                }
            }
        }
    }
    if (brightness != null) {
        // The slider appears only when random_access is absent or true, both bounds are finite and
        // min is below max.
        val randomAccess = brightness.parameters.optBoolean("random_access", true)
        val min = (brightness.bounds?.optDouble("min", 0.0) ?: 0.0).toFloat()
        val max = (brightness.bounds?.optDouble("max", 100.0) ?: 100.0).toFloat()
        if (randomAccess && !min.isNaN() && !min.isInfinite() && !max.isNaN() && !max.isInfinite() && min < max) {
            // Keying on the device id and the reported value resets the slider whenever a new
            // value arrives. A missing value starts the slider at min.
            var value by remember(device.id, brightness.value) { mutableFloatStateOf((brightness.number?.toFloat() ?: min).coerceIn(min, max)) }
            // Marks a drag that has not been sent yet. Before any drag, a missing value is shown
            // as "нет данных" rather than as the slider position.
            var changed by remember { mutableStateOf(false) }
            val shown = when {
                !changed && brightness.number == null -> "нет данных"
                else -> "${brightnessValue(value, brightness).toInt()}%"
            }
            Text("Яркость: $shown")
            // A change is sent only once per drag, when the drag ends. The value sent is snapped,
            // and the changed flag is cleared first.
            NovaSlider(
                value = value,
                onValueChange = { value = it; changed = true },
                range = min..max,
                enabled = enabled,
                onValueChangeFinished = { if (changed) { changed = false; controller.command(device, brightness, brightnessValue(value, brightness)) } },
            )
        }
    }
    // The moon button appears only for the "Свет" category when the bound scenario id matches a
    // scenario in the snapshot. The button is disabled if that scenario is inactive.
    if (device.category == "Свет") {
        val moon = controller.snapshot?.scenarios?.firstOrNull { it.id == controller.moonScenario(device.id) }
        moon?.let { linked ->
            TextButton(onClick = { controller.run(linked) }, enabled = enabled && linked.active) {
                Text("🌙 Лунный режим")
            }
        }
    }
}

@Composable
internal fun MoonBindingSettings(device: HomeDevice, controller: HomeController) {
    var open by remember { mutableStateOf(false) }
    val linked = controller.snapshot?.scenarios?.firstOrNull { it.id == controller.moonScenario(device.id) }
    Box(contentAlignment = Alignment.TopStart) {
        TextButton(onClick = { open = true }) { Text("Луна: ${linked?.name ?: "выбрать сценарий Яндекса"}") }
        DropdownMenu(expanded = open, onDismissRequest = { open = false }) {
            // Choosing this item passes null to remove the binding. Every item also closes the
            // menu.
            DropdownMenuItem(text = { Text("Не реагировать") }, onClick = { controller.bindMoon(device.id, null); open = false })
            controller.snapshot?.scenarios.orEmpty().forEach { scenario ->
                DropdownMenuItem(text = { moonScenarioLabel(scenario) }, onClick = { controller.bindMoon(device.id, scenario.id); open = false })
            }
        }
    }
}

/** A scenario's entry in the moon binding menu; an inactive scenario is marked as such. */
@Composable
internal fun moonScenarioLabel(scenario: HomeScenario) {
    Text(if (scenario.active) scenario.name else "${scenario.name} · выключен")
}
