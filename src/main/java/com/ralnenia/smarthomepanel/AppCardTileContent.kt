/*
 * Renders the inside of an app tile in a box: a full-size column that shows an icon, the title and
 * a small dot, and tints gold while it is pressed. Taps and long presses read the current lambdas
 * from currentClick and currentEdit, both from touch gestures and from accessibility actions, so
 * the caller can swap handlers without restarting gesture detection. The caller owns the pressed
 * state, and this code sets it only for the length of a press. When installed is false, a prompt
 * icon and label replace the app icon.
 */
package com.ralnenia.smarthomepanel

import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Download
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.onClick
import androidx.compose.ui.semantics.onLongClick
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
internal fun BoxScope.AppCardTileContent(
    tile: Tile,
    currentClick: State<() -> Unit>,
    currentEdit: State<() -> Unit>,
    index: Int,
    options: PanelOptions,
    pressed: MutableState<Boolean>,
    installed: Boolean,
    scale: Float,
) {
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(if (pressed.value) gold.copy(alpha = 0.12f) else Color.Transparent)
            .semantics(mergeDescendants = false) {
                contentDescription = tile.title
                role = Role.Button
                // Returning true from the accessibility action reports that the action was
                // handled.
                onClick(label = "Открыть приложение") { currentClick.value(); true }
                onLongClick(label = "Настроить плитку") { currentEdit.value(); true }
            }
            .pointerInput(index, options.holdSeconds) {
                // In onPress, the finally block clears pressed whether the press is released,
                // cancelled or the coroutine is cancelled.
                detectTapGestures(
                    onTap = { currentClick.value() },
                    onLongPress = { currentEdit.value() },
                    onPress = {
                        pressed.value = true
                        try { tryAwaitRelease() } finally { pressed.value = false }
                    },
                )
            },
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        if (!installed) {
            Icon(
                if (tile.component == null) {
                    Icons.Default.Add
                } else {
                    Icons.Default.Download
                },
                null,
                Modifier.size(48.dp),
                tint = gold,
            )
        } else {
            // The installed app's own icon is used only when autoIcon is set and a component
            // exists; otherwise BrandIcon is chosen by index.
            if (tile.autoIcon && tile.component != null) {
                // The size scales linearly: with scale 1.5, the icon is 88 × 1.5 = 132 dp.
                InstalledIcon(tile.component, Modifier.size((88 * scale).dp), false)
            } else {
                BrandIcon(index, Modifier.size((88 * scale).dp))
            }
        }
        Spacer(Modifier.height((16 * scale).dp))
        Text(
            tile.title,
            color = white,
            fontWeight = FontWeight.Medium,
            fontSize = 17.sp,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
            modifier = Modifier.padding(horizontal = (10 * scale).dp),
        )
        Spacer(Modifier.height(8.dp))
        if (!installed) {
            Text(if (tile.component == null) "Назначить приложение" else "Установить", color = gold, fontSize = 12.sp)
        }
        // RoundedCornerShape(50) means 50% corners, so the square dot (6 dp at scale 1) is clipped
        // to a circle whose alpha comes from goldIntensity.
        Box(
            Modifier
                .size((6 * scale).dp)
                .clip(RoundedCornerShape(50))
                .background(gold.copy(alpha = options.goldIntensity))
        )
    }
}
