/*
 * Holds RowScope label content for dashboard controls: water shut-off, room navigation arrows and
 * adding a room, each a single Text.
 */
package com.ralnenia.smarthomepanel

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

internal val shutOffWaterContent: @Composable RowScope.() -> Unit = {
    Text("Перекрыть воду")
}

/**
 * The previous and next arrows are single glyphs enlarged to 22 sp and tinted gold, while the
 * shut-off label keeps default Text styling.
 */
internal val previousRoomContent: @Composable RowScope.() -> Unit = {
    Text("‹", color = gold, fontSize = 22.sp)
}

internal val nextRoomContent: @Composable RowScope.() -> Unit = {
    Text("›", color = gold, fontSize = 22.sp)
}

internal val addRoomContent: @Composable RowScope.() -> Unit = {
    Text("Добавить комнату", color = gold)
}
