/*
 * Draws one device row in a room grid: an icon, the device name with a secondary line beneath it,
 * an optional power switch, and a trailing chevron when a click handler is supplied. The category
 * string chooses the layout. For the sensor category, the secondary line shows battery state or an
 * offline label, and no switch is drawn. For any other category, a power label is shown, and a
 * switch appears if the device has an on/off capability. Toggling the switch sends the new value
 * through controller.command, and controller.canControl decides whether the switch is enabled.
 */
package com.ralnenia.smarthomepanel

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.BatteryFull
import androidx.compose.material.icons.outlined.ChevronRight
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
internal fun RoomDeviceGridContent(device: HomeDevice, category: String, onDeviceClick: ((HomeDevice) -> Unit)?, controller: HomeController) {
    Row(
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        modifier = Modifier.fillMaxWidth().padding(horizontal = 10.dp, vertical = 8.dp),
    ) {
        RoomDeviceIcon(device)
        // The column takes the leftover width, so a long name is cut off with an ellipsis instead
        // of pushing the switch and chevron out of the row.
        Column(
            verticalArrangement = Arrangement.spacedBy(3.dp),
            modifier = Modifier.weight(1f),
        ) {
            Text(
                device.name,
                color = white,
                fontSize = 12.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )

            // This is an exact string match, so any other category value, even one differing only
            // in letter case, falls through to the power-label branch and may also get a switch.
            if (category == "Датчики") {
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(3.dp),
                ) {
                    Icon(
                        imageVector = Icons.Outlined.BatteryFull,
                        contentDescription = null,
                        modifier = Modifier.size(14.dp),
                        tint = Pearl,
                    )
                    Text(
                        if (device.offline) {
                            "Не в сети"
                        } else {
                            // The offline check comes first, so an offline sensor shows the
                            // offline label even if a battery reading exists; when there is no
                            // battery reading, a placeholder label is shown instead.
                            device.reading("battery_level")?.let(::formatReading) ?: "Заряд —"
                        },
                        color = Muted,
                        fontSize = 11.sp,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
            } else {
                Text(
                    roomDevicePowerLabel(device),
                    color = Muted,
                    fontSize = 10.sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }

        // Sensors have no power switch
        if (category != "Датчики") {
            device.onOff?.let { onOff ->
                val value = onOff.value
                // The capability value is untyped, and only a Boolean produces a switch; any other
                // value shows a dash, and a device with no on/off capability leaves this slot
                // empty.
                if (value is Boolean) {
                    GlassSwitch(
                        checked = value,
                        onCheckedChange = { checked -> controller.command(device, onOff, checked) },
                        enabled = controller.canControl(device),
                    )
                } else {
                    Text("—", color = Muted, fontSize = 12.sp)
                }
            }
        }

        // The handler is only tested for null here and is never called, so the chevron is just a
        // visual cue and the click must be handled elsewhere.
        if (onDeviceClick != null) {
            Icon(
                imageVector = Icons.Outlined.ChevronRight,
                contentDescription = null,
                modifier = Modifier.size(16.dp),
                tint = Muted,
            )
        }
    }
}
