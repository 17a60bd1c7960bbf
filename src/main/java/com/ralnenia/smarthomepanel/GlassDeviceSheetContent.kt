/*
 * Draws the content of a device sheet, which fades in as the sheet's progress animation advances.
 * A header row shows an icon, the title, optional room readings, a refresh button and a close
 * button. Status lines follow, and then one body chosen from the room and the title. The caller
 * owns every MutableState passed in. The sheet writes them only through remembered callbacks
 * handed to the bodies, and it reads roomLightId to pass its value down. The busy, stale and
 * message values and the readings are read from the controller on each recomposition.
 */
package com.ralnenia.smarthomepanel

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
internal fun GlassDeviceSheetContent(
    progress: Animatable<Float, AnimationVector1D>,
    title: String,
    controller: HomeController,
    room: HomeRoom?,
    roomClimate: HomeDevice?,
    roomClimateId: MutableState<String?>,
    roomScrollState: ScrollState,
    roomLightId: MutableState<String?>,
    onSettings: () -> Unit,
    heatingDetail: MutableState<Boolean>,
    climateDetail: MutableState<Boolean>,
    close: () -> Unit
) {
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(horizontal = 24.dp, vertical = 20.dp)
            .alpha(((progress.value - 0.25f) / 0.75f).coerceIn(0f, 1f)),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
            Icon(
                imageVector = if (room != null) roomIcon(room.name) else categoryIcon(title),
                contentDescription = null,
                modifier = Modifier.size(24.dp),
                tint = Pearl
            )
            Spacer(Modifier.width(12.dp))
            Text(
                title,
                modifier = Modifier.weight(1f),
                color = white,
                fontSize = if (title == "Робот-пылесос") 13.sp else 22.sp,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
                fontWeight = FontWeight.Medium
            )
            // Temperature and humidity readings appear only on a room sheet while no climate
            // device detail is shown.
            if (room != null && roomClimate == null) {
                RoomMetric(controller.roomReading(room.id, "temperature"), "Температура")
                Spacer(Modifier.width(24.dp))
                RoomMetric(controller.roomReading(room.id, "humidity"), "Влажность")
                Spacer(Modifier.width(24.dp))
            }
            // Refresh stays disabled while the controller reports busy.
            IconButton(onClick = { controller.refresh() }, enabled = !controller.busy, content = refreshIconContent)
            GlassCircle(Icons.Outlined.Close, "Закрыть", close = close)
        }
        if (title == "Домофон") {
            val count = controller.systemDevices(title).size
            // The 11–14 check on the last two digits must run before the last-digit checks, so 11
            // gives "точек", 21 gives "точка" and 23 gives "точки".
            val word = when {
                count % 100 in 11..14 -> "точек"
                count % 10 == 1 -> "точка"
                count % 10 in 2..4 -> "точки"
                else -> "точек"
            }
            Text(
                "$count $word доступа · Управление через Яндекс",
                modifier = Modifier.padding(start = 36.dp, top = 2.dp),
                color = Muted,
                fontSize = 12.sp
            )
        }
        if (controller.stale) {
            Text(
                "Данные устарели · обновите состояние",
                modifier = Modifier.padding(top = 8.dp),
                color = Pearl
            )
        }
        controller.message?.let { Text(it, modifier = Modifier.padding(top = 8.dp), color = Pearl, fontSize = 13.sp) }

        Spacer(Modifier.height(12.dp))
        // Branch order matters: a room with a climate device takes precedence over the plain room
        // body, and any title not matched below falls through to the vacuum body.
        when {
            room != null && roomClimate != null -> ClimateDeviceDetail(
                roomClimate,
                controller,
                Modifier.weight(1f),
                onClimateReset = remember(roomClimateId) { { roomClimateId.value = null } }
            )
            room != null -> RoomGlassBody(
                room,
                controller,
                Modifier.weight(1f),
                roomScrollState,
                roomLightId.value,
                remember(roomLightId) { { lightId -> roomLightId.value = lightId } },
                onSettings,
                remember(roomClimateId) { { climate -> roomClimateId.value = climate.id } }
            )
            title in listOf("Вода", "Отопление", "Домофон", "Шторы") -> SystemSheetBody(
                title,
                controller,
                Modifier.weight(1f),
                remember(heatingDetail) { { visible -> heatingDetail.value = visible } }
            )
            title == "Климат" -> ClimateGlassBody(
                controller,
                Modifier.weight(1f),
                remember(climateDetail) { { visible -> climateDetail.value = visible } }
            )
            else -> VacuumGlassBody(controller, Modifier.weight(1f))
        }
    }
}
