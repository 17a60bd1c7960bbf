/*
 * Builds the Compose screens and sheets of the home panel: the scenario grid, the device and
 * display-settings sheets, and the home title with its home picker, plus plain helpers that map
 * Russian names and raw instance keys to icons and labels. Each composable reads state from
 * HomeController and sends user actions back through its methods (runScenario, refresh,
 * toggleHidden, move, setCategoryOrder, chooseHome), keeping only local view state such as the
 * selected tab, room chip or open menu. DeviceSheet and DisplaySettings both render inside
 * PanelSheet, which owns the dialog window, dim and entry animation and gives callers a
 * ColumnScope. Pending, hidden and order entries are strings made of a "scenario:" or "room:"
 * prefix and the item id.
 */
package com.ralnenia.smarthomepanel

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.itemsIndexed
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Air
import androidx.compose.material.icons.outlined.Bathtub
import androidx.compose.material.icons.outlined.Bed
import androidx.compose.material.icons.outlined.ChildCare
import androidx.compose.material.icons.outlined.CleaningServices
import androidx.compose.material.icons.outlined.Curtains
import androidx.compose.material.icons.outlined.DarkMode
import androidx.compose.material.icons.outlined.DoorFront
import androidx.compose.material.icons.outlined.Home
import androidx.compose.material.icons.outlined.KeyboardArrowDown
import androidx.compose.material.icons.outlined.KeyboardArrowUp
import androidx.compose.material.icons.outlined.Kitchen
import androidx.compose.material.icons.outlined.Lightbulb
import androidx.compose.material.icons.outlined.MeetingRoom
import androidx.compose.material.icons.outlined.Movie
import androidx.compose.material.icons.outlined.Power
import androidx.compose.material.icons.outlined.Sensors
import androidx.compose.material.icons.outlined.Thermostat
import androidx.compose.material.icons.outlined.WaterDrop
import androidx.compose.material.icons.outlined.WbSunny
import androidx.compose.material.icons.outlined.Weekend
import androidx.compose.material.icons.outlined.Widgets
import androidx.compose.material3.Checkbox
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.compose.ui.window.DialogWindowProvider

/**
 * Matches the category name exactly, case and spaces included, against nine known names; any other
 * name, empty included, gets the generic Widgets icon.
 */
fun categoryIcon(name: String): ImageVector = when (name) {
    "Робот-пылесос" -> RobotVacuumIcon
    "Отопление" -> Icons.Outlined.Thermostat
    "Розетки" -> Icons.Outlined.Power
    "Вода" -> Icons.Outlined.WaterDrop
    "Свет" -> Icons.Outlined.Lightbulb
    "Датчики" -> Icons.Outlined.Sensors
    "Домофон" -> Icons.Outlined.DoorFront
    "Шторы" -> Icons.Outlined.Curtains
    "Климат" -> Icons.Outlined.Air
    else -> Icons.Outlined.Widgets
}

// Russian plural form of "device" for the given count.
fun deviceCount(count: Int): String {
    // The 11..14 check must run before the last-digit rule. For example, 112 has lastTwo 12 and
    // gets "устройств", 21 ends in 1 and gets "устройство", and 23 ends in 3 and gets
    // "устройства".
    val lastTwo = count % 100
    // Zero falls to "устройств". Negative counts give negative remainders in Kotlin, so they never
    // match 1 or 2..4 and also get "устройств".
    val word = if (lastTwo in 11..14) "устройств" else when (count % 10) {
        1 -> "устройство"
        in 2..4 -> "устройства"
        else -> "устройств"
    }
    return "$count $word"
}

/**
 * Fades and grows its content into place once, when it first enters composition. The Animatable is
 * remembered and the effect is keyed on Unit, so recomposition does not replay it, but leaving and
 * re-entering composition starts it again from zero.
 */
@Composable
fun TileEntrance(index: Int, modifier: Modifier = Modifier, content: @Composable () -> Unit) {
    val reveal = remember { Animatable(0f) }
    LaunchedEffect(Unit) { reveal.animateTo(1f, tween(220)) }
    // Over 220 ms, alpha goes from 0 to 1 and scale from 0.94 to 1.0; at a reveal of 0.5 the scale
    // is 0.97. scaleY copies the scaleX just set, and since only the draw layer changes, layout
    // does not shift.
    Box(modifier.graphicsLayer { alpha = reveal.value; scaleX = 0.94f + reveal.value * 0.06f; scaleY = scaleX }, contentAlignment = Alignment.TopStart) { content() }
}
/**
 * Recomputes the target from cap.nextValue(step) on each composition. A null target, an inactive
 * control or a target equal to cap.number disables the button, so a step that would not change the
 * value sends nothing; otherwise the click passes the target to action.
 */
@Composable fun SmallStep(label: String, cap: HomeCapability, step: Int, active: Boolean, action: (Double) -> Unit) { val value = cap.nextValue(step); TextButton(onClick = { value?.let(action) }, modifier = Modifier.size(48.dp), enabled = active && value != null && value != cap.number, contentPadding = PaddingValues(0.dp)) { Text(label, fontSize = 23.sp) } }

/**
 * The when-branches are checked in order: no connection wins first, then a missing snapshot shows
 * loading, then an empty scenario list shows the empty state with a refresh button, and only then
 * the grid. columns defaults to the layout's preferred scenario column count.
 */
@Composable
fun ScenariosScreen(
    controller: HomeController, options: PanelOptions, scale: Float, modifier: Modifier,
    openSettings: () -> Unit, columns: Int = rememberNovaHomeLayoutInfo().preferredScenarioColumns,
) {
    Column(modifier) {
        Text("Сценарии вашего дома", color = white.copy(alpha = 0.7f), fontSize = 15.sp)
        Spacer(Modifier.height(20.dp))
        when {
            !controller.connected -> { Text("Подключите Яндекс, чтобы увидеть сценарии", color = white); TextButton(openSettings) { Text("Подключить Яндекс") } }
            controller.snapshot == null -> Text("Загрузка сценариев…", color = gold)
            controller.scenarios.isEmpty() -> { Text("Пока нет видимых сценариев", color = white); Text("Создавайте сценарии в «Доме с Алисой». Скрытые сценарии можно вернуть в настройках панели.", color = white.copy(alpha = 0.7f)); TextButton({ controller.refresh() }) { Text("Обновить список") } }
            else -> LazyVerticalGrid(columns = GridCells.Fixed(columns), modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(12.dp), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                // Cards are keyed by scenario id so their state follows the scenario when the list
                // changes. Icons use index + 1, so the first five positions get distinct icons and
                // later ones get Home. A BusyOverlay covers a card while pending holds
                // "scenario:<id>".
                itemsIndexed(controller.scenarios, key = { _, item -> item.id }) { index, scenario -> Box(Modifier.height(112.dp).semantics(mergeDescendants = true) { contentDescription = "Сценарий ${scenario.name}; нажмите, чтобы запустить" }) { ScenarioCard(scenario, options, scenarioIcon(index + 1), index) { controller.runScenario(scenario.id) }; if (controller.pending.contains("scenario:${scenario.id}")) BusyOverlay(Modifier, cornerRadius = 16.dp) } }
            }
        }
        // The grid takes weight(1f), so this spacer and footer stay pinned below it instead of
        // scrolling with it.
        Spacer(Modifier.height(8.dp))
        Text("Сценарии аккаунта Яндекса · создание и редактирование в «Доме с Алисой»", color = white.copy(alpha = 0.5f), fontSize = 12.sp)
    }
}

/**
 * Takes a 1-based position: 1 through 5 map to fixed icons, and 0, negatives or anything above 5
 * give Home. The icon follows the card's place in the list, not the scenario.
 */
fun scenarioIcon(index: Int): ImageVector = when (index) { 1 -> Icons.Outlined.DoorFront; 2 -> Icons.Outlined.DarkMode; 3 -> Icons.Outlined.Movie; 4 -> Icons.Outlined.WbSunny; 5 -> Icons.Outlined.CleaningServices; else -> Icons.Outlined.Home }

/**
 * Trims and lowercases before matching, so " Кухня " and "КУХНЯ" both get the kitchen icon. Three
 * bathroom spellings share Bathtub, and unknown names get Home.
 */
fun roomIcon(name: String): ImageVector = when (name.trim().lowercase()) {
    "кухня" -> Icons.Outlined.Kitchen
    "спальня" -> Icons.Outlined.Bed
    "гостиная" -> Icons.Outlined.Weekend
    "детская" -> Icons.Outlined.ChildCare
    "ванная" -> Icons.Outlined.Bathtub
    "ванная комната" -> Icons.Outlined.Bathtub
    "санузел" -> Icons.Outlined.Bathtub
    "прихожая" -> Icons.Outlined.DoorFront
    "коридор" -> Icons.Outlined.MeetingRoom
    else -> Icons.Outlined.Home
}

/**
 * Lists the devices of one room when room is given, otherwise those whose category equals title.
 * Only the light category without a room adds room filter chips.
 */
@Composable
fun DeviceSheet(title: String, room: String?, controller: HomeController, onDismiss: () -> Unit) = PanelSheet(title, onDismiss) {
    // The chosen chip resets whenever title or room changes. It starts at the first room's id, or
    // at an empty id when there are no rooms.
    val selectedRoom = remember(title, room) { mutableStateOf(controller.rooms.firstOrNull()?.id ?: "") }
    val filtered = controller.devices.filter { if (room != null) it.room == room else it.category == title }
    // "unassigned" is a sentinel, not a room id: it picks devices whose room matches no id in
    // controller.rooms. For example, with rooms k1 and b2 and lamps in k1, b2 and x9, choosing b2
    // shows one lamp and "Без комнаты" shows the x9 lamp.
    val visible = if (title == "Свет" && room == null) filtered.filter { it.room == selectedRoom.value || (selectedRoom.value == "unassigned" && controller.rooms.none { known -> known.id == it.room }) } else filtered
    if (title == "Свет" && room == null) {
        Row(Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            controller.rooms.forEach { item -> FilterChip(selected = selectedRoom.value == item.id, onClick = { selectedRoom.value = item.id }, label = { Text(item.name.replaceFirstChar { char -> if (char.isLowerCase()) char.titlecase() else char.toString() }) }) }
            // This chip appears only when some filtered device's room is outside the known list,
            // so the sentinel is offered only when it has something to show.
            if (filtered.any { item -> controller.rooms.none { known -> known.id == item.room } }) FilterChip(selected = selectedRoom.value == "unassigned", onClick = { selectedRoom.value = "unassigned" }, label = { Text("Без комнаты") })
        }
        if (visible.isEmpty()) Text("В этой комнате нет доступных светильников", color = gold)
    }
    if (controller.stale) Text("Показания устарели. Обновите данные для управления.", color = gold)
    // Refresh is the only action here; the rows below carry no controls, only the device name and
    // its availability text.
    TextButton({ controller.refresh() }, enabled = !controller.busy) { Text("Обновить") }
    // weight(1f) works because content runs in PanelSheet's ColumnScope. The list takes the space
    // left after the header and filters, which keeps the message line below it on screen.
    LazyColumn(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        items(visible, key = { it.id }) { device ->
            Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                Text(device.name, fontWeight = FontWeight.Medium)
                Text(device.availability, color = white.copy(alpha = 0.65f), fontSize = 12.sp)
            }
        }
    }
    controller.message?.let { Text(it, color = gold) }
}
/**
 * Hosts content in a dialog that ignores the platform default width, under a title row with a
 * close button. onDismiss serves both the dialog's own dismissal and that button.
 */
@Composable fun PanelSheet(title: String, onDismiss: () -> Unit, content: @Composable ColumnScope.() -> Unit) = Dialog(onDismiss, DialogProperties(usePlatformDefaultWidth = false)) {
    // The window is reached through the current view's parent; if that parent is not a
    // DialogWindowProvider, the window is null and the dim setup is skipped.
    val dialogWindow = (LocalView.current.parent as? DialogWindowProvider)?.window
    // Adds FLAG_DIM_BEHIND and sets the dim to 0.65 whenever the window changes; onDispose
    // restores nothing.
    DisposableEffect(dialogWindow) { dialogWindow?.apply { addFlags(android.view.WindowManager.LayoutParams.FLAG_DIM_BEHIND); attributes = attributes?.apply { dimAmount = 0.65f } }; onDispose { } }
    val sheetReveal = remember { Animatable(0f) }
    // A spring with damping 0.88 and stiffness 520 brings the sheet in once per opening. Damping
    // under 1 allows a slight overshoot, so the scale can briefly pass 1.0.
    LaunchedEffect(Unit) { sheetReveal.animateTo(1f, spring(dampingRatio = 0.88f, stiffness = 520f)) }
    // Width is 92% of the screen but at most 840 dp, and height is 76%. Alpha and scale (0.9 to
    // 1.0) follow the spring, and the same 24 dp shape is used for the border and the surface.
    Surface(Modifier.widthIn(max = 840.dp).fillMaxWidth(0.92f).fillMaxHeight(0.76f).graphicsLayer { alpha = sheetReveal.value; scaleX = 0.9f + 0.1f * sheetReveal.value; scaleY = scaleX }.border(0.7.dp, white.copy(alpha = 0.18f), RoundedCornerShape(24.dp)), RoundedCornerShape(24.dp), ink.copy(alpha = 0.92f), white) {
        Column(Modifier.fillMaxSize().padding(18.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) { Text(title, modifier = Modifier.weight(1f), color = gold, fontSize = 22.sp, fontWeight = FontWeight.Medium); TextButton(onDismiss) { Text("Закрыть") } }
            content()
        }
    }
}

/**
 * Panel-visibility editor with three tabs. The tab and the expanded room are plain remembered
 * state, so they reset when the sheet is reopened; initialTab only seeds the first tab.
 */
@Composable
fun DisplaySettings(controller: HomeController, initialTab: String = "Главная", onDismiss: () -> Unit) {
    val tab = remember { mutableStateOf(initialTab) }
    // Holds the id of the room group opened in the devices tab and is passed down to
    // DisplaySettingsRoomItem.
    val expandedRoom = remember { mutableStateOf<String?>(null) }
    PanelSheet("Панели", onDismiss) {
        Text("Выберите то, что важно на панели. Полный список остаётся внутри комнат.", color = white.copy(alpha = 0.75f), fontSize = 13.sp)
        Row(Modifier.padding(vertical = 8.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) { listOf("Главная", "Устройства", "Сценарии").forEach { label -> FilterChip(selected = tab.value == label, onClick = { tab.value = label }, label = { Text(label) }, colors = FilterChipDefaults.filterChipColors(selectedContainerColor = gold.copy(alpha = 0.18f), selectedLabelColor = gold)) } }
        controller.message?.let { Text(it, color = gold) }
        LazyColumn(Modifier.weight(1f)) {
            when (tab.value) {
                "Главная" -> {
                    item { SectionCaption("Комнаты") }
                    // Each room row receives the full room order as "room:<id>" strings, so
                    // DisplayRow can tell whether the row is first or last.
                    items(controller.rooms, key = { it.id }) { room -> DisplayRow(room.name, "room:${room.id}", controller, controller.rooms.map { "room:${it.id}" }) }
                    item { SectionCaption("Избранные категории") }
                    // Categories are listed in defaultCategories order, while moves act on the
                    // order PanelSelection.ordered builds from it and the controller's saved
                    // order.
                    items(defaultCategories) { category ->
                        FavoriteRow(category, category in controller.visibleCategories, { controller.toggleCategory(category) }) { delta ->
                            val order = PanelSelection.ordered(defaultCategories, controller.categoryOrder)
                            val index = order.indexOf(category)
                            // The bounds check drops moves past either end. With order [A, B, C],
                            // moving C by +1 gives index 3, which is outside 0..2, so nothing
                            // happens. Moving B by -1 removes B, leaving [A, C], then inserts it
                            // at 0, giving [B, A, C].
                            if (index >= 0 && index + delta in order.indices) controller.setCategoryOrder(order.toMutableList().also { it.add(index + delta, it.removeAt(index)) })
                        }
                    }
                }
                "Устройства" -> {
                    // Devices come straight from the snapshot, filtered by the selected home,
                    // rather than from controller.devices; a missing snapshot gives an empty list.
                    val devices = controller.snapshot?.devices.orEmpty().filter { it.home == controller.selectedHome }
                    // A group with a blank id and the name "Без комнаты" is always appended after
                    // the real rooms, even when every device has a room.
                    val groups = controller.rooms.map { it.id to it.name } + ("" to "Без комнаты")
                    // Items are addressed by their position in groups. The key lambda maps the
                    // blank id of the trailing group to "unassigned", so that group gets a
                    // non-blank key.
                    items(groups.size, DisplaySettingsItemKey({ it.first.ifBlank { "unassigned" } }, groups), DisplaySettingsContentType(NoContentType, groups)) { index ->
                        DisplaySettingsRoomItem(groups, index, devices, controller, expandedRoom)
                    }
                }
                else -> items(controller.snapshot?.scenarios.orEmpty(), key = { it.id }) { scenario -> DisplayRow(scenario.name, "scenario:${scenario.id}", controller, controller.snapshot?.scenarios?.map { "scenario:${it.id}" }.orEmpty()) }
            }
        }
    }
}

@Composable private fun SectionCaption(text: String) = Text(text.uppercase(), Modifier.padding(start = 8.dp, top = 14.dp, bottom = 6.dp), color = gold.copy(alpha = 0.78f), fontSize = 12.sp, letterSpacing = 1.5.sp)

/**
 * The checkbox is checked when the id is absent from controller.hidden.
 */
@Composable private fun DisplayRow(name: String, id: String, controller: HomeController, order: List<String>) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Checkbox(id !in controller.hidden, { controller.toggleHidden(id) })
        Text(name, Modifier.weight(1f))
        // The arrows appear only when order is non-empty. Up is disabled at index 0 and down at
        // the last index; an id missing from order gives indexOf -1, which disables up but leaves
        // down enabled.
        if (order.isNotEmpty()) { IconButton({ controller.move(id, order, -1) }, enabled = order.indexOf(id) > 0) { Icon(Icons.Outlined.KeyboardArrowUp, "Выше") }; IconButton({ controller.move(id, order, 1) }, enabled = order.indexOf(id) < order.lastIndex) { Icon(Icons.Outlined.KeyboardArrowDown, "Ниже") } }
    }
}

/**
 * Unlike in DisplayRow, these arrows are never disabled and show only while the category is shown;
 * range limits are left to onMove.
 */
@Composable private fun FavoriteRow(name: String, shown: Boolean, onToggle: () -> Unit, onMove: (Int) -> Unit) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Checkbox(shown, { onToggle() }, Modifier.semantics { contentDescription = "$name: на главном экране" })
        Text(name, Modifier.weight(1f), color = white)
        if (shown) { IconButton({ onMove(-1) }) { Icon(Icons.Outlined.KeyboardArrowUp, "$name: выше") }; IconButton({ onMove(1) }) { Icon(Icons.Outlined.KeyboardArrowDown, "$name: ниже") } }
    }
}

/**
 * Normalizes the key by trimming, lowercasing and turning runs of spaces or hyphens into one
 * underscore, so "Fan-Only" becomes fan_only and maps to "Вентиляция". Unknown keys fall back to
 * the raw value: "eco_mode" gives "Eco mode", but a leading space stays and leaves the first
 * letter lowercase.
 */
fun instanceLabel(value: String): String = value.trim().lowercase().replace(Regex("[\\s-]+"), "_").let { key -> when (key) {
    "on" -> "Включено"; "off" -> "Выключено"; "auto" -> "Авто"; "heat" -> "Обогрев"
    "cool" -> "Охлаждение"; "fan_only" -> "Вентиляция"; "dry" -> "Осушение"
    "low" -> "Низкая"; "medium" -> "Средняя"; "high" -> "Высокая"; "turbo" -> "Турбо"
    "min" -> "Минимальная"; "max" -> "Максимальная"; "motion" -> "Движение"; "gas" -> "Газ"
    "smoke" -> "Дым"; "open" -> "Открытие, %"; "standard" -> "Средняя"
    "thermostat" -> "Режим климата"; "cleaning" -> "Уборка"; "charging" -> "Зарядка"
    "battery_level" -> "Заряд"; "battery" -> "Заряд"; "work_mode" -> "Режим уборки"
    "clean_mode" -> "Режим уборки"; "cleanup_mode" -> "Режим уборки"; "dry_cleaning" -> "Сухая уборка"
    "wet_clean" -> "Влажная уборка"; "dry_clean" -> "Сухая уборка"; "mixed_cleaning" -> "Комбинированная уборка"
    "mix_cleaning" -> "Комбинированная уборка"; "mixed" -> "Комбинированная уборка"; "vacuuming" -> "Сухая уборка"
    "mopping" -> "Влажная уборка"; "work_speed" -> "Мощность уборки"; "clean_speed" -> "Мощность уборки"
    "suction_power" -> "Мощность уборки"; "controls_locked" -> "Блокировка кнопок"; "backlight_control" -> "Подсветка"
    "backlight" -> "Подсветка"; "cleaning_mode" -> "Режим уборки"; "water_leak" -> "Протечка"
    "pause" -> "Пауза"; "paused" -> "Пауза"; "charge" -> "Зарядка"; "go_home" -> "На базу"
    "return_to_base" -> "На базу"; "dock" -> "На базу"; "docked" -> "На базе"
    "working" -> "Уборка"; "start" -> "Уборка"; "vacuum" -> "Сухая уборка"; "mop" -> "Влажная уборка"
    "automatic" -> "Авто"; "alarm" -> "Тревога"; "co2_level" -> "CO₂"
    "temperature" -> "Температура"; "humidity" -> "Влажность"; "brightness" -> "Яркость"
    "illumination" -> "Освещённость"; "indicator_light" -> "Подсветка"; "fan_speed" -> "Скорость вентилятора"
    "heating" -> "Обогрев"; "cooling" -> "Охлаждение"; "wet_cleaning" -> "Влажная уборка"
    else -> value.replace('_', ' ').replaceFirstChar { it.uppercase() }
} }

/**
 * Shows the selected home's name, or "Мой дом" when that home is not among the snapshot's homes.
 * It acts as a home picker only when more than one home is listed.
 */
@Composable
fun HomeTitle(controller: HomeController, scale: Float) {
    var expanded by remember { mutableStateOf(false) }
    // Homes are (id, name) pairs; a missing snapshot yields none, which leaves the title fixed at
    // "Мой дом".
    val homes = controller.snapshot?.homes.orEmpty()
    Box {
        // The row's width is capped at 440 dp times scale. Its click is disabled when there is one
        // home or none, so the menu cannot open then.
        Row(
            modifier = Modifier.widthIn(max = (440 * scale).dp).clickable(enabled = homes.size > 1) { expanded = true },
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // weight(1f, fill = false) lets a long name shrink to one ellipsized line while the
            // badge and arrow keep their width, without stretching a short name.
            Text(
                homes.firstOrNull { it.first == controller.selectedHome }?.second ?: "Мой дом",
                Modifier.weight(1f, fill = false),
                color = white,
                fontSize = 16.sp,
                fontWeight = FontWeight.Medium,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            if (controller.demoMode) Text(
                "ВИТРИНА",
                Modifier.padding(start = 9.dp).background(gold.copy(alpha = 0.16f), RoundedCornerShape(8.dp)).border(0.7.dp, gold.copy(alpha = 0.45f), RoundedCornerShape(8.dp)).padding(horizontal = 8.dp, vertical = 4.dp),
                color = gold,
                fontSize = 10.sp,
                fontWeight = FontWeight.Medium,
            )
            if (homes.size > 1) Icon(Icons.Outlined.KeyboardArrowDown, "Выбрать дом", tint = gold)
        }
        // Choosing an entry calls chooseHome with that home's id and closes the menu; dismissing
        // the menu closes it with no change.
        DropdownMenu(expanded = expanded, onDismissRequest = { expanded = false }) {
            homes.forEach { (id, name) ->
                DropdownMenuItem(text = { Text(name) }, onClick = { controller.chooseHome(id); expanded = false })
            }
        }
    }
}
