/*
 * Renders the robot vacuum panel and the text and chip style for its cleaning modes.
 * VacuumGlassBody takes the controller's devices of the vacuum category and draws one glass card
 * per device: name, status, battery, action buttons, then one chip row per mode capability that
 * VacuumModeChoices fills. Every button sends its action through controller.command. Each button
 * is enabled only when controller.canControl allows that device.
 */
package com.ralnenia.smarthomepanel

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.CleaningServices
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** Placeholder art for the robot vacuum category. */
val RobotVacuumIcon: ImageVector get() = Icons.Outlined.CleaningServices

/**
 * Label of a cleaning mode; the speeds have their own labels in VacuumModeChoices.
 */
internal fun vacuumModeLabel(value: String): String = when (value) {
    "quiet" -> "Тихая"
    "normal" -> "Обычная"
    "eco" -> "Эко"
    "express" -> "Экспресс"
    else -> instanceLabel(value)
}

/**
 * A selected chip gets a gold label on a gold tint at 18% opacity, and enabled is passed straight
 * to FilterChip.
 */
@Composable
internal fun VacuumModeChoice(label: String, selected: Boolean, enabled: Boolean, onClick: () -> Unit) =
    FilterChip(selected, onClick, { Text(label) }, enabled = enabled, colors = FilterChipDefaults.filterChipColors(selectedContainerColor = gold.copy(alpha = 0.18f), selectedLabelColor = gold))

/**
 * Each robot vacuum: its state, start, pause and dock, and its cleaning modes and speeds. Dock
 * uses a mode that offers "dock", or else turns the robot off.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun VacuumGlassBody(controller: HomeController, modifier: Modifier) {
    // Matching uses the category string, not the device type.
    val vacuums = controller.devices.filter { it.category == "Робот-пылесос" }
    Column(modifier.verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        // The empty message still sits inside the scrolling column.
        if (vacuums.isEmpty()) Text("Робот-пылесос не найден", color = Muted)
        vacuums.forEach { device ->
            val enabled = controller.canControl(device)
            val modes = device.capabilities.filter { it.type == "devices.capabilities.mode" }
            // cleanup is the first mode that is not work_speed. For example, modes work_speed then
            // X give X. That one capability is passed to every chip row.
            val cleanup = modes.firstOrNull { it.instance != "work_speed" }
            // dock is the first mode whose parameters list a mode valued "dock". It can be the
            // same capability as cleanup.
            val dock = modes.firstOrNull { mode -> objects(mode.parameters, "modes").any { it.optString("value") == "dock" } }
            OpticalGlass(Modifier.fillMaxWidth(), 20.dp) {
                Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Icon(RobotVacuumIcon, null, tint = gold)
                        Spacer(Modifier.width(10.dp))
                        Text(device.name, Modifier.weight(1f), color = white, fontSize = 17.sp)
                        Text(vacuumStatus(device), color = Pearl, fontSize = 13.sp)
                    }
                    // The battery line appears only when the device has a battery_level reading.
                    device.reading("battery_level")?.let { Text("Заряд ${formatReading(it)}", color = Muted, fontSize = 12.sp) }
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        // Start only turns on_off to true, and there is no Start button without
                        // on_off.
                        device.onOff?.let { onOff -> TextButton({ controller.command(device, onOff, true) }, enabled = enabled) { Text("Старт") } }
                        device.capabilities.firstOrNull { it.instance == "pause" }?.let { pause ->
                            val paused = pause.value == true
                            TextButton({ controller.command(device, pause, !paused) }, enabled = enabled) { Text(if (paused) "Продолжить" else "Пауза") }
                        }
                        // This button always shows; with neither a dock mode nor on_off, its click
                        // does nothing.
                        TextButton({ if (dock != null) controller.command(device, dock, "dock") else device.onOff?.let { controller.command(device, it, false) } }, enabled = enabled) { Text("На базу") }
                    }
                    // Every mode capability, work_speed included, gets its own labelled chip row.
                    modes.forEach { cap ->
                        Text(instanceLabel(cap.instance), color = gold, fontSize = 13.sp)
                        // VacuumModeChoices returns a function of the FlowRow scope, which is
                        // called here with this.
                        FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) { VacuumModeChoices(cap, cleanup, enabled, controller, device)(this) }
                    }
                }
            }
        }
    }
}
