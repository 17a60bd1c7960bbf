package com.ralnenia.smarthomepanel

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalViewConfiguration
import androidx.compose.ui.platform.ViewConfiguration
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

private val Gold = Color(0xFFD7BC94)

private val White = Color(0xFFF0EFEC)

internal fun Modifier.glass(radius: Dp, opacity: Float = .52f) = this
    .clip(RoundedCornerShape(radius))
    .background(
        Brush.linearGradient(
            listOf(
                Color(0xFF746654).copy(opacity * .86f),
                Color(0xFF302C27).copy(alpha = opacity),
                Color(0xFF080909).copy(alpha = (opacity * 1.3f).coerceAtMost(1f))
            )
        )
    )
    .border(
        1.dp,
        Brush.linearGradient(
            listOf(
                Gold.copy(alpha = .63f),
                White.copy(alpha = .12f),
                Gold.copy(alpha = .28f)
            )
        ),
        RoundedCornerShape(radius)
    )

@Composable
internal fun AppCard(
    index: Int,
    tile: Tile,
    scale: Float,
    options: PanelOptions,
    modifier: Modifier,
    installed: Boolean,
    onClick: () -> Unit,
    onEdit: () -> Unit
) {
    val defaultConfig = LocalViewConfiguration.current
    // Long press timeout follows the configured hold time
    val processedConfig = remember(defaultConfig, options.holdSeconds) {
        object : ViewConfiguration by defaultConfig {
            /**
             * holdSeconds is whole seconds, so the shortest custom hold is 1000 ms; zero makes a
             * long press fire at once instead of falling back to the platform default.
             */
            override val longPressTimeoutMillis = options.holdSeconds * 1000L
        }
    }
    var pressed by remember { mutableStateOf(false) }
    val pressScale by animateFloatAsState(
        targetValue = if (pressed) .98f else 1f,
        animationSpec = tween(120),
        label = "Нажатие приложения"
    )
    // The pointerInput block is keyed on Unit and never restarts, so callbacks are read through
    // updated state to avoid calling stale lambdas after recomposition.
    val latestClick by rememberUpdatedState(onClick)
    val latestEdit by rememberUpdatedState(onEdit)
    // Only gestures inside this provider see the custom timeout; the tap detector below reads it
    // to decide when onLongPress fires.
    CompositionLocalProvider(LocalViewConfiguration provides processedConfig) {
        GlassTile(
            modifier
                .graphicsLayer {
                    scaleX = pressScale
                    scaleY = pressScale
                },
            20.dp,
            options.tileOpacity
        ) {
            Column(
                Modifier
                    .fillMaxSize()
                    .pointerInput(Unit) {
                        // pressed is cleared after release or cancel alike, because
                        // tryAwaitRelease returns in both cases, so the shrink never sticks.
                        detectTapGestures(
                            onPress = {
                                pressed = true
                                tryAwaitRelease()
                                pressed = false
                            },
                            onTap = { latestClick() },
                            onLongPress = { latestEdit() }
                        )
                    }
                    .padding(6.dp)
            ) {
                AppIcon(
                    tile.app,
                    scale = scale
                )
                Spacer(Modifier.height(2.dp))
                AutoSizeText(
                    text = tile.name,
                    color = Color(0xFFF2F7FB),
                    maxScale = scale,
                    fontSize = (18f * scale).sp
                )
                // Shown under the name only when the app is missing; it is clipped to one line so
                // the tile height stays bounded.
                if (!installed) Text(
                    "не установлено",
                    color = Color(0xFFFF6C6C),
                    fontWeight = FontWeight.Black,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    fontSize = 13f.sp
                )
            }
        }
    }
}
