/*
 * Draws an animated device panel whose size depends on the panel title, the device counts from the
 * controller and whether a fullscreen or thermostat mode is on. It opens by growing from the
 * origin rectangle to its full bounds as progress goes up. The two fullscreen flags are created
 * here and passed to GlassDeviceSheetContent. That lets the content switch modes while this class
 * picks the width and height cap. The panel's root bounds are measured on layout, then reused both
 * for the reveal transform and for the glass backdrop given to children.
 */
package com.ralnenia.smarthomepanel

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.Image
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.blur
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.boundsInRoot
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.unit.dp

internal class GlassDeviceSheetPanel(private val title: String, private val roomClimateIsThermostat: Boolean, private val controller: HomeController, private val room: HomeRoom?, private val reduceMotion: Boolean, private val progress: Animatable<Float, AnimationVector1D>, private val origin: Rect, private val image: ImageBitmap?, private val roomClimate: HomeDevice?, private val roomClimateId: MutableState<String?>, private val roomScrollState: ScrollState, private val roomLightId: MutableState<String?>, private val onSettings: () -> Unit, private val close: () -> Unit) {
    @Composable
    operator fun invoke(boxWithConstraints: BoxWithConstraintsScope) {
        val maxWidth = boxWithConstraints.maxWidth
        val maxHeight = boxWithConstraints.maxHeight
        // Keyed on title, so the flag goes back to false whenever the panel shows a different
        // title.
        val openFullscreenHeating = remember(title) {
            mutableStateOf(false)
        }
        val openFullscreenClimate = remember(title) {
            mutableStateOf(false)
        }
        // The 480dp narrow width wins over 840dp only in the three listed cases. Either way it is
        // capped at maxWidth minus a 64dp margin, and changes animate over 220ms.
        val sheetWidth by animateDpAsState(
            targetValue = minOf(
                maxWidth - 64.dp,
                when {
                    title == "Отопление" && openFullscreenHeating.value -> 480.dp
                    title == "Климат" && openFullscreenClimate.value -> 480.dp
                    roomClimateIsThermostat -> 480.dp
                    else -> 840.dp
                }
            ),
            animationSpec = tween(220),
            label = "Ширина панели"
        )
        // The device list is queried only for "Домофон"; every other title gets 0 here.
        val intercomDeviceCount = if (title == "Домофон") controller.systemDevices(title).size else 0
        // The first matching branch wins, so order matters. For example, "Домофон" with 5 devices
        // skips the first branch and takes 0.72f.
        val maxHeightFraction = when {
            title == "Домофон" && intercomDeviceCount <= 3 -> 0.56f
            title == "Домофон" && intercomDeviceCount <= 6 -> 0.72f
            title == "Домофон" && intercomDeviceCount <= 9 -> 0.9f
            title == "Домофон" -> 0.82f
            title == "Шторы" && controller.systemDevices(title).size > 3 -> 0.9f
            title == "Отопление" || title == "Климат" || room != null -> 0.88f
            title == "Робот-пылесос" -> 0.82f
            else -> 0.78f
        }
        // Most titles get a fixed dp cap. Any title not listed falls back to maxHeight times the
        // fraction chosen above.
        val fixedPanelHeightCap = when {
            roomClimateIsThermostat -> 570.dp
            title == "Климат" && openFullscreenClimate.value -> 570.dp
            title == "Отопление" && openFullscreenHeating.value -> 570.dp
            title == "Отопление" -> {
                // Columns come from the animated width, so this height moves along while the width
                // animates.
                val columns = when {
                    sheetWidth >= 700.dp -> 3
                    sheetWidth >= 440.dp -> 2
                    else -> 1
                }
                // This is ceiling division, with at least one row. For example, 5 devices at 480dp
                // width give 2 columns and (5+1)/2 = 3 rows, so the height is 176 + 450 + 24 =
                // 650dp.
                val rows = ((controller.systemDevices(title).size + columns - 1) / columns).coerceAtLeast(1)
                (176 + rows * 150 + (rows - 1) * 12).dp
            }
            title == "Вода" -> 460.dp
            title == "Шторы" && controller.systemDevices(title).size <= 3 -> 420.dp
            title == "Домофон" && intercomDeviceCount <= 3 -> 310.dp
            title == "Домофон" && intercomDeviceCount <= 6 -> 440.dp
            title == "Робот-пылесос" -> {
                // This counts every controller device whose category matches, not the
                // systemDevices list used above.
                val vacuumCount = controller.devices.count { it.category == "Робот-пылесос" }
                minOf(if (vacuumCount > 1) 650.dp else 600.dp, maxHeight * maxHeightFraction)
            }
            else -> maxHeight * maxHeightFraction
        }
        // Whatever cap was chosen, the height never goes past 90% of maxHeight.
        val sheetHeight by animateDpAsState(
            targetValue = minOf(fixedPanelHeightCap, maxHeight * 0.9f),
            animationSpec = tween(220),
            label = "Высота панели"
        )
        // Stays Rect.Zero until the first layout pass stores the panel's bounds in root
        // coordinates.
        val panelRoot = remember {
            mutableStateOf(Rect.Zero)
        }
        val shape = RoundedCornerShape(24.dp)
        val panelModifier = Modifier
            .width(sheetWidth)
            .height(sheetHeight)
            .onGloballyPositioned {
                panelRoot.value = it.boundsInRoot()
            }
            .graphicsLayer {
                // With reduceMotion the panel is drawn at its final size and place from the start.
                val revealProgress = if (reduceMotion) 1f else progress.value
                // With no usable origin, the panel's own bounds are used, so the scale ratio is 1
                // and the offset is 0.
                val startRect = if (origin.width > 0f) origin else panelRoot.value
                // This blends from the origin-to-panel size ratio, clamped to 0.08..1, toward 1.
                // For example, a 100px origin and an 800px panel give 0.125. At progress 0.5 that
                // becomes 0.5 + 0.5 × 0.125 = 0.5625.
                scaleX = if (size.width > 0f) (startRect.width / size.width).coerceIn(0.08f, 1f)
                    .let { revealProgress + (1f - revealProgress) * it } else 1f
                scaleY = if (size.height > 0f) (startRect.height / size.height).coerceIn(0.08f, 1f)
                    .let { revealProgress + (1f - revealProgress) * it } else 1f
                // The centre starts at the origin's centre, and the offset shrinks to zero as
                // progress reaches 1.
                translationX = (startRect.center.x - panelRoot.value.center.x) * (1f - revealProgress)
                translationY = (startRect.center.y - panelRoot.value.center.y) * (1f - revealProgress)
                // Alpha reaches full opacity once progress passes one third.
                alpha = (revealProgress * 3f).coerceIn(0f, 1f)
            }
            .shadow(8.dp, shape)
            .clip(shape)
            .background(Color(0xFF191817))
            // Keeps taps on the panel from falling through to what lies behind it
            .pointerInput(Unit) {
                detectTapGestures { }
            }
        Box(panelModifier) {
            if (image != null) {
                // The background image is blurred only when no room is given.
                Image(image, null, Modifier.matchParentSize().then(if (room == null) Modifier.blur(28.dp) else Modifier), contentScale = ContentScale.Crop)
            }
            // Two stacked gradients darken the image: the first from the left edge, the second
            // toward the bottom, so the content stays readable.
            Box(Modifier.matchParentSize().background(Brush.horizontalGradient(listOf(Color.Black.copy(0.5f), Color.Black.copy(0.13f)))))
            Box(Modifier.matchParentSize().background(Brush.verticalGradient(listOf(Color.Black.copy(0.1f), Color.Black.copy(0.27f), Color.Black.copy(0.65f)))))
            // Children that read LocalGlassBackdrop get the same image plus the panel's measured
            // root bounds.
            CompositionLocalProvider(LocalGlassBackdrop provides GlassBackdrop(image, panelRoot.value)) {
                GlassDeviceSheetContent(progress, title, controller, room, roomClimate, roomClimateId, roomScrollState, roomLightId, onSettings, openFullscreenHeating, openFullscreenClimate, close)
            }
            // The border is drawn last, so it sits on top of the content.
            Box(Modifier.matchParentSize().border(1.dp, Brush.linearGradient(listOf(white.copy(alpha = 0.32f), white.copy(alpha = 0.08f), white.copy(alpha = 0.06f), white.copy(alpha = 0.4f))), shape))
        }
    }
}
