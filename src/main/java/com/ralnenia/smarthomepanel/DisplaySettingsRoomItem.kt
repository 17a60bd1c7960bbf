/*
 * Renders one room of a lazy settings list. It selects that room's devices and skips the room
 * entirely when none match. Otherwise it shows a clickable header whose click runs a remembered
 * RoomToggleAction over the shared expandedRoom state, which every row compares against its own
 * id. While expanded, the room's devices appear below with checkboxes that control whether each
 * one is hidden from the panel.
 */
package com.ralnenia.smarthomepanel

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ExpandLess
import androidx.compose.material.icons.outlined.ExpandMore
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun LazyItemScope.DisplaySettingsRoomItem(
    items: List<Pair<String, String>>,
    index: Int,
    devices: List<HomeDevice>,
    controller: HomeController,
    expandedRoom: MutableState<String?>
) {
    // Each entry is an (id, name) pair, and index must lie inside items or the lookup throws.
    val (roomId, roomName) = items[index]
    // Example: with known rooms kitchen and hall, a device whose room is garage lands only in the
    // blank-id entry.
    val roomDevices = devices.filter { device ->
        if (roomId.isBlank()) {
            // A blank room id collects devices that belong to no known room
            controller.rooms.none { it.id == device.room }
        } else {
            device.room == roomId
        }
    }
    // Returning before emitting anything drops the whole row. Empty rooms therefore never appear,
    // including the blank-id catch-all when every device has a known room.
    if (roomDevices.isEmpty()) return

    // Because roomId is never null, a null state leaves every row collapsed.
    val expanded = expandedRoom.value == roomId

    Column(
        Modifier
            .fillMaxWidth()
            .padding(horizontal = 0.dp, vertical = 4.dp)
            .background(
                white.copy(alpha = 0.04f),
                RoundedCornerShape(18.dp)
            ),
        Arrangement.Top,
        Alignment.Start
    ) {
        // The action is keyed on expanded and roomId so it is rebuilt whenever either changes,
        // rather than keeping a stale expanded value.
        val onToggle = remember(expanded, roomId) {
            RoomToggleAction(expanded, roomId, expandedRoom)
        }
        Row(
            Modifier
                .fillMaxWidth()
                .clickable(onClick = onToggle)
                .padding(horizontal = 16.dp, vertical = 13.dp),
            Arrangement.Start,
            Alignment.CenterVertically
        ) {
            val icon = roomIcon(roomName)
            Icon(
                icon,
                null,
                Modifier.size(22.dp),
                if (expanded) {
                    gold
                } else {
                    white.copy(alpha = 0.72f)
                }
            )
            Spacer(Modifier.width(12.dp))
            // weight(1f) makes the name fill the remaining width, which pushes the count and
            // chevron to the right edge.
            Text(roomName, Modifier.weight(1f), fontSize = 16.sp)
            Text(
                deviceCount(roomDevices.size),
                color = white.copy(alpha = 0.75f),
                fontSize = 12.sp
            )
            Spacer(Modifier.width(8.dp))
            Icon(
                if (expanded) Icons.Outlined.ExpandLess else Icons.Outlined.ExpandMore,
                null,
                tint = white.copy(alpha = 0.5f)
            )
        }
        // Device rows are composed only while expanded, with their appearance and removal
        // animated.
        AnimatedVisibility(expanded) {
            RoomDevicesContent(roomDevices, controller)
        }
    }
}

/** The devices of an opened room; each one can be hidden from the panel. */
@Composable
internal fun RoomDevicesContent(devices: List<HomeDevice>, controller: HomeController) {
    Column(Modifier.padding(start = 12.dp, end = 12.dp, bottom = 8.dp)) {
        devices.forEach { device ->
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                // A device is checked when its "device:" key is absent from controller.hidden. The
                // click passes that same key to toggleHidden, so both expressions must build it
                // identically.
                Checkbox("device:${device.id}" !in controller.hidden, { controller.toggleHidden("device:${device.id}") }, Modifier.semantics { contentDescription = "${device.name}: на панели" })
                Icon(categoryIcon(device.category), null, Modifier.size(18.dp), white.copy(alpha = 0.6f))
                Spacer(Modifier.width(8.dp))
                Text(device.name, Modifier.weight(1f), fontSize = 14.sp)
            }
        }
    }
}
