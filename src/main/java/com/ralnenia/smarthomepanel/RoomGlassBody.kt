package com.ralnenia.smarthomepanel

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * A room's sheet: its status, its lights (a tap opens the chosen light's controls) and its other
 * devices two by two; climate devices and sensors open their detail through onClimate.
 */
@Composable
internal fun RoomGlassBody(
    room: HomeRoom,
    controller: HomeController,
    modifier: Modifier,
    scrollState: ScrollState,
    lightId: String?,
    onLight: (String?) -> Unit,
    onSettings: () -> Unit,
    onClimate: (HomeDevice) -> Unit,
) {
    val devices = controller.devices.filter { it.room == room.id }
    val lights = devices.filter { it.category == "Свет" }
    Column(modifier.verticalScroll(scrollState), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        StatusLabel(roomStatus(devices, controller.stale, controller.busy))
        if (devices.isEmpty()) Text("В комнате нет устройств", color = Muted)
        lights.forEach { light ->
            OpticalGlass(Modifier.fillMaxWidth(), 18.dp) {
                Column {
                    // A tap on the open light closes its controls.
                    Column(Modifier.clickable { onLight(if (lightId == light.id) null else light.id) }) {
                        RoomDeviceGridContent(light, light.category, { onLight(it.id) }, controller)
                    }
                    if (light.id == lightId) Column(Modifier.padding(horizontal = 14.dp, vertical = 6.dp)) {
                        LightControls(light, controller)
                        MoonBindingSettings(light, controller)
                    }
                }
            }
        }
        (devices - lights.toSet()).chunked(2).forEach { pair ->
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                pair.forEach { device ->
                    val detail = device.category == "Климат" || device.category == "Датчики"
                    OpticalGlass(Modifier.weight(1f).then(if (detail) Modifier.clickable { onClimate(device) } else Modifier), 18.dp) {
                        RoomDeviceGridContent(device, device.category, if (detail) onClimate else null, controller)
                    }
                }
                if (pair.size == 1) Spacer(Modifier.weight(1f))
            }
        }
        TextButton(onSettings, content = roomSettingsContent)
    }
}

/** The category icon of a device, in gold while it is on. */
@Composable
internal fun RoomDeviceIcon(device: HomeDevice) =
    Icon(categoryIcon(device.category), null, Modifier.size(22.dp), tint = if (device.onOff?.value == true) gold else Pearl)

/** The power state of a device as a short label. */
internal fun roomDevicePowerLabel(device: HomeDevice): String = when {
    device.offline -> "Не в сети"
    device.onOff?.value == true -> "Включено"
    device.onOff?.value == false -> "Выключено"
    else -> "Нет данных"
}
