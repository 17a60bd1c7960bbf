package com.ralnenia.smarthomepanel

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.boundsInRoot
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * The home page's dashboard: the category tiles of [HomeController.dashboardCategories] above the
 * room tiles of [HomeController.dashboardRooms], sized by dashboardHeights. A tap opens the device
 * sheet; a long press goes to [onLongClick], which starts [editing] on an unlocked panel (a locked
 * one only explains). While editing, each tile moves or is removed, and "add room" opens the
 * display settings. Without a loaded home it offers to connect Yandex in the settings.
 */
@Composable
internal fun HomeDashboard(
    home: HomeController,
    options: PanelOptions,
    scale: Float,
    editing: Boolean,
    modifier: Modifier,
    onOpenDisplay: () -> Unit,
    onLongClick: (String, String) -> Unit,
    onOpen: (String, String?, Rect) -> Unit,
    layout: NovaHomeLayoutInfo,
) {
    if (home.snapshot == null) {
        Column(modifier) {
            when {
                !home.connected -> { YandexFallback("Подключите Яндекс, чтобы увидеть комнаты и устройства"); TextButton(onOpenDisplay) { Text("Подключить Яндекс") } }
                home.stale -> YandexFallback(home.message ?: "Нет связи с Яндексом")
                else -> Text("Загрузка дома…", color = gold)
            }
        }
        return
    }
    val columns = layout.preferredDashboardColumns
    val categories = home.dashboardCategories
    val rooms = home.dashboardRooms
    // The "add room" slot counts as a room tile while editing, until all 11 places are taken.
    val addRoom = editing && rooms.size < 11
    val longPress = { title: String, id: String ->
        if (options.locked) home.message = "Панель заблокирована: главный экран меняется после снятия блокировки в настройках."
        onLongClick(title, id)
    }
    BoxWithConstraints(modifier) {
        val heights = dashboardHeights(maxHeight.value, categories.isNotEmpty(), (categories.size + columns - 1) / columns, (rooms.size + (if (addRoom) 1 else 0) + columns - 1) / columns)
        val gap = heights.gap.dp
        Column(verticalArrangement = Arrangement.spacedBy(gap)) {
            categories.chunked(columns).forEachIndexed { rowIndex, row ->
                Row(Modifier.fillMaxWidth().height(heights.category.dp), Arrangement.spacedBy(gap)) {
                    row.forEachIndexed { column, category ->
                        key(category) {
                            DashboardTile(category, null, rowIndex * columns + column, options, editing, { longPress(category, category) }, { home.moveCategory(category, it) }, { home.toggleCategory(category) }, onOpen) {
                                CategoryTileContent(home, category, scale)
                            }
                        }
                    }
                }
            }
            val slots: List<HomeRoom?> = if (addRoom) rooms + null else rooms
            slots.chunked(columns).forEachIndexed { rowIndex, row ->
                Row(Modifier.fillMaxWidth().height(heights.room.dp), Arrangement.spacedBy(gap)) {
                    row.forEachIndexed { column, room ->
                        val index = categories.size + rowIndex * columns + column
                        if (room == null) {
                            TileEntrance(index, Modifier.weight(1f).fillMaxHeight()) {
                                GlassTile(Modifier.fillMaxSize(), 18.dp, options.tileOpacity) { TextButton(onOpenDisplay, Modifier.align(Alignment.Center), content = addRoomContent) }
                            }
                        } else key(room.id) {
                            DashboardTile(room.name, room.id, index, options, editing, { longPress(room.name, room.id) }, { home.moveRoom(room, it) }, { home.toggleRoom(room) }, onOpen) {
                                RoomTileContent(home, room, options, scale)
                            }
                        }
                    }
                    // Short last rows keep the tile width of the full rows.
                    if (row.size < columns) Spacer(Modifier.weight((columns - row.size).toFloat()))
                }
            }
        }
    }
}

/** One dashboard tile: tap and long press, or, while editing, the move and remove buttons. */
@OptIn(ExperimentalFoundationApi::class)
@Composable
private fun RowScope.DashboardTile(
    title: String,
    roomId: String?,
    index: Int,
    options: PanelOptions,
    editing: Boolean,
    onLongClick: () -> Unit,
    onMove: (Int) -> Unit,
    onRemove: () -> Unit,
    onOpen: (String, String?, Rect) -> Unit,
    content: @Composable BoxScope.() -> Unit,
) {
    val source = remember { MutableInteractionSource() }
    var bounds by remember { mutableStateOf(Rect.Zero) }
    TileEntrance(index, Modifier.weight(1f).fillMaxHeight()) {
        GlassTile(
            Modifier.fillMaxSize()
                .onGloballyPositioned { bounds = it.boundsInRoot() }
                .pressFeedback(source)
                .combinedClickable(source, null, enabled = !editing, onLongClick = onLongClick) { onOpen(title, roomId, bounds) },
            18.dp,
            options.tileOpacity,
        ) {
            content()
            if (editing) {
                Box(Modifier.matchParentSize().background(Color.Black.copy(alpha = .45f)))
                Row(Modifier.align(Alignment.Center), verticalAlignment = Alignment.CenterVertically) {
                    TextButton({ onMove(-1) }, content = previousRoomContent)
                    IconButton(onRemove) { Icon(Icons.Outlined.Close, "Убрать $title", tint = gold) }
                    TextButton({ onMove(1) }, content = nextRoomContent)
                }
            }
        }
    }
}

@Composable
private fun CategoryTileContent(home: HomeController, category: String, scale: Float) {
    val assigned = home.systemDevices(category)
    // A latched leak marks the water tile even when the leak sensor itself is not assigned to it.
    val alert = home.alerts.firstOrNull { (device) -> assigned.any { it.id == device.id } }?.second ?: if (category == "Вода" && home.leakLatched) "Протечка" else null
    Row(Modifier.fillMaxSize().padding(horizontal = scaledDp(scale, 14f)), verticalAlignment = Alignment.CenterVertically) {
        Icon(categoryIcon(category), null, Modifier.size(scaledDp(scale, 26f)), tint = if (alert != null) stateColor(BocaLevel.CRITICAL) else gold)
        Spacer(Modifier.width(scaledDp(scale, 10f)))
        Column(Modifier.weight(1f)) {
            Text(category, color = white, fontSize = 15.sp, fontWeight = FontWeight.Medium, maxLines = 1, overflow = TextOverflow.Ellipsis)
            if (alert != null) StatusLabel(BocaStatus(BocaLevel.CRITICAL, alert)) else Text(deviceCount(assigned.size), color = white.copy(alpha = .6f), fontSize = 12.sp, maxLines = 1)
        }
        if (category == "Вода" && alert != null && assigned.isNotEmpty()) TextButton({ home.commandMany(assigned.mapNotNull { waterCommand(it, false, home.waterInverted(it.id)) }) }, content = shutOffWaterContent)
    }
}

@Composable
private fun BoxScope.RoomTileContent(home: HomeController, room: HomeRoom, options: PanelOptions, scale: Float) {
    val context = LocalContext.current
    val art = home.roomArt(room)
    val image by produceState<ImageBitmap?>(null, art, options.roomPhotosVisible) {
        value = if (options.roomPhotosVisible) withContext(Dispatchers.IO) { loadRoomImage(art, context) } else null
    }
    image?.let { Image(it, null, Modifier.matchParentSize(), contentScale = ContentScale.Crop, alpha = .55f) }
    Column(Modifier.fillMaxSize().padding(scaledDp(scale, 14f)), verticalArrangement = Arrangement.SpaceBetween) {
        Icon(roomIcon(room.name), null, Modifier.size(scaledDp(scale, 28f)), tint = gold)
        Column {
            Text(room.name, color = white, fontSize = 17.sp, fontWeight = FontWeight.Medium, maxLines = 1, overflow = TextOverflow.Ellipsis)
            StatusLabel(roomStatus(home.allDevices.filter { it.room == room.id }, home.stale))
        }
    }
}
