package com.ralnenia.smarthomepanel

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.DoorFront
import androidx.compose.material.icons.outlined.Fence
import androidx.compose.material.icons.outlined.Garage
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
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
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * The sheet of a system tile (Вода, Отопление, Домофон, Шторы): a grid of the devices assigned to
 * it, or the list of candidates to assign while none is assigned or while choosing. A thermostat
 * opens its detail, reported through onHeatingDetail so the panel narrows.
 */
@Composable
internal fun SystemSheetBody(title: String, controller: HomeController, modifier: Modifier, onHeatingDetail: (Boolean) -> Unit) {
    val devices = controller.systemDevices(title)
    // Both states are keyed to title, so a sheet opened for another tile starts without choosing
    // and without an open detail.
    var choosing by remember(title) { mutableStateOf(false) }
    var detailId by remember(title) { mutableStateOf<String?>(null) }
    // The detail is looked up in the current list, so a device that leaves the tile closes its
    // detail and the grid or list comes back.
    val detail = devices.firstOrNull { it.id == detailId }
    Column(modifier, verticalArrangement = Arrangement.spacedBy(8.dp)) {
        if (detail != null) {
            // Closing clears the id and reports false, so the panel widens again.
            ClimateDeviceDetail(detail, controller, Modifier.weight(1f)) { detailId = null; onHeatingDetail(false) }
        } else if (choosing || devices.isEmpty()) {
            Column(Modifier.weight(1f).verticalScroll(rememberScrollState())) {
                Text("Устройства плитки «$title»", color = Muted, fontSize = 13.sp)
                controller.systemCandidates(title).forEach { device ->
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // The box shows whether the candidate is among the tile's devices; each
                        // tap calls assignSystem with the tile title and the device id.
                        Checkbox(devices.any { it.id == device.id }, { controller.assignSystem(title, device.id) })
                        Text(device.name, color = white)
                    }
                }
            }
        } else BoxWithConstraints(Modifier.weight(1f)) {
            // Вода always uses 2 columns. Домофон takes its count from the width and the door
            // count. Other tiles fit one 210 dp column per step, between 1 and 3, e.g. 500 dp
            // gives 2.
            val columns = when (title) {
                "Домофон" -> intercomGridColumns(maxWidth.value, devices.size)
                "Вода" -> 2
                else -> (maxWidth / 210.dp).toInt().coerceIn(1, 3)
            }
            // Only the thermostat item opens a detail, and it reports true so the panel narrows.
            val content: @Composable LazyGridItemScope.(Int) -> Unit = when (title) {
                "Вода" -> WaterSystemGridItem(devices, controller, 210.dp)
                "Домофон" -> { index -> IntercomGridItem(devices, controller)(this, index) }
                "Шторы" -> { index -> CurtainGridItem(devices, controller, 170.dp)(this, index) }
                else -> { index -> ThermostatTile(devices[index], controller) { detailId = devices[index].id; onHeatingDetail(true) } }
            }
            // Items are keyed by device id, so a changed assignment keeps each device's item state
            // with that device.
            LazyVerticalGrid(GridCells.Fixed(columns), verticalArrangement = Arrangement.spacedBy(12.dp), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                // A lone device takes the whole line.
                items(
                    devices.size,
                    GridItemKeys({ (it as HomeDevice).id }, devices),
                    GridItemSpans({ scope: LazyGridItemSpanScope, _: Any? -> GridItemSpan(if (devices.size == 1) scope.maxLineSpan else 1) }, devices),
                    GridItemContentTypes(GridNoContentType, devices),
                    content,
                )
            }
        }
        // The toggle appears only over the grid or the choosing list, never in a detail, and only
        // when at least one device is assigned.
        if (detail == null && devices.isNotEmpty()) TextButton({ choosing = !choosing }) { Text(if (choosing) "Готово" else "Выбрать устройства") }
    }
}

/** Target temperature between its step buttons. */
@Composable
internal fun ThermostatSteps(device: HomeDevice, cap: HomeCapability, controller: HomeController) {
    // Steps of -1 and +1 are handed to SmallStep with the capability; the unit comes from the
    // parameters and is empty when absent.
    Row(verticalAlignment = Alignment.CenterVertically) {
        SmallStep("−", cap, -1, controller.canControl(device)) { controller.command(device, cap, it) }
        Text(cap.number?.let { formatReading(HomeReading(cap.instance, it, cap.parameters.optString("unit"), null)) } ?: "—", color = white, fontSize = 22.sp)
        SmallStep("+", cap, 1, controller.canControl(device)) { controller.command(device, cap, it) }
    }
}

/**
 * The whole tile opens the detail. The subtitle shows the measured temperature, or the power label
 * without one; the steps appear only for a device with a thermostat capability.
 */
@Composable
private fun ThermostatTile(device: HomeDevice, controller: HomeController, onOpen: () -> Unit) {
    OpticalGlass(Modifier.fillMaxWidth().height(150.dp).clickable(onClick = onOpen), 20.dp) {
        Column(Modifier.fillMaxSize().padding(14.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Text(device.name, color = white, fontSize = 16.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
            Text(device.reading("temperature")?.let { "Сейчас ${formatReading(it)}" } ?: roomDevicePowerLabel(device), color = Muted, fontSize = 12.sp)
            device.thermostat?.let { ThermostatSteps(device, it, controller) }
        }
    }
}

/**
 * One valve. inverted is its wiring setting: the water is open when the valve's value differs from
 * it.
 */
@Composable
internal fun WaterSystemDetail(waterOn: Boolean?, inverted: Boolean, waterControl: HomeCapability?, device: HomeDevice, controller: HomeController, hasControl: Boolean) {
    // The water is open when the reported value differs from the wiring setting: true with
    // inverted false is open, true with inverted true is shut. No reported value stays null.
    val open = waterOn?.let { it != inverted }
    Column(Modifier.fillMaxSize().padding(16.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Text(waterLabel(device.name), color = white, fontSize = 17.sp, fontWeight = FontWeight.Medium, maxLines = 1, overflow = TextOverflow.Ellipsis)
        // Order matters: offline wins over a missing control, and both win over unknown state.
        Text(
            when {
                device.offline -> "Не в сети"
                waterControl == null -> "Нет управления"
                open == null -> "Нет данных"
                open -> "Вода открыта"
                else -> "Вода перекрыта"
            },
            color = if (open == false) gold else Muted, fontSize = 13.sp,
        )
        Spacer(Modifier.weight(1f))
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Each button is disabled once its state is reached; with the state unknown, both stay
            // enabled while control is allowed.
            TextButton(WaterSystemOn(device, controller), enabled = hasControl && open != true) { Text("Открыть") }
            TextButton(WaterSystemOff(device, controller), enabled = hasControl && open != false) { Text("Перекрыть") }
        }
        // The wiring setting can be flipped even without control or while offline.
        TextButton({ controller.invertWater(device.id) }) {
            Text(if (controller.waterInverted(device.id)) "Обратная схема: да" else "Обратная схема: нет", color = Muted, fontSize = 12.sp)
        }
    }
}

/** One door: its icon (a tap picks the next of three), its state and the open button. */
@Composable
internal fun IntercomAccessCard(device: HomeDevice, controller: HomeController, modifier: Modifier) {
    val icons = listOf(Icons.Outlined.DoorFront, Icons.Outlined.Fence, Icons.Outlined.Garage)
    val index = controller.intercomIconIndex(device.id)
    OpticalGlass(modifier, 20.dp) {
        Row(Modifier.fillMaxSize().padding(horizontal = 12.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // A tap cycles the icon 0 → 1 → 2 → 0; the stored index must stay within the three
            // icons.
            IconButton({ controller.setIntercomIcon(device.id, (index + 1) % icons.size) }) { Icon(icons[index], "Сменить значок", tint = gold) }
            Column(Modifier.weight(1f)) {
                Text(device.name, color = white, fontSize = 15.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                Text(if (device.offline) "Не в сети" else if (device.onOff?.value == true) "Открыто" else "Закрыто", color = Muted, fontSize = 12.sp)
            }
            // The button only ever sends true; there is no close action on this card.
            device.onOff?.let { onOff -> TextButton({ controller.command(device, onOff, true) }, enabled = controller.canControl(device)) { Text("Открыть") } }
        }
    }
}

/** One curtain: its open position as a slider, and buttons to open or close it fully. */
@Composable
internal fun CurtainSystemTile(device: HomeDevice, controller: HomeController, modifier: Modifier) {
    val cap = curtainCapability(device)
    OpticalGlass(modifier, 20.dp) {
        Column(Modifier.fillMaxSize().padding(16.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Text(device.name, color = white, fontSize = 16.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
            if (cap == null) {
                Text(if (device.offline) "Не в сети" else "Нет управления положением", color = Muted, fontSize = 12.sp)
            } else {
                // A capability from curtainCapability is expected to carry bounds with "min" and
                // "max".
                val min = cap.bounds!!.optDouble("min").toFloat()
                val max = cap.bounds!!.optDouble("max").toFloat()
                // The local value restarts when the device or its reported value changes. Without
                // a number it starts at min, and it is always clamped into min..max.
                var value by remember(device.id, cap.value) { mutableFloatStateOf((cap.number?.toFloat() ?: min).coerceIn(min, max)) }
                val enabled = controller.canControl(device)
                // The label and the sent command use the same brightnessValue of the local value.
                Text(if (device.offline) "Не в сети" else "Открыто: ${brightnessValue(value, cap).toInt()}%", color = Muted, fontSize = 12.sp)
                NovaSlider(value, { value = it }, min..max, enabled) { controller.command(device, cap, brightnessValue(value, cap)) }
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Closing and opening send the range ends, not 0 and 100.
                    TextButton({ controller.command(device, cap, min.toDouble()) }, enabled = enabled) { Text("Закрыть") }
                    TextButton({ controller.command(device, cap, max.toDouble()) }, enabled = enabled) { Text("Открыть") }
                }
            }
        }
    }
}
