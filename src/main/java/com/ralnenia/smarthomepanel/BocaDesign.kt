/*
 * Shared visual building blocks for the panel: a type scale, a tint per status level, a status row
 * made of an icon and text, a fallback block that opens an external app or web page, and a
 * press-scale modifier. stateColor feeds StatusLabel, so the icon and the text always share one
 * color for a given BocaLevel. The other pieces stand alone and read only Compose state or the
 * current Context.
 */
package com.ralnenia.smarthomepanel

import android.content.Intent
import android.net.Uri
import android.widget.Toast
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.CheckCircle
import androidx.compose.material.icons.outlined.CloudOff
import androidx.compose.material.icons.outlined.Info
import androidx.compose.material.icons.outlined.Sync
import androidx.compose.material.icons.outlined.WarningAmber
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.Typography
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Text styles not passed here keep the Material 3 defaults; bodyLarge and bodyMedium are both 15
 * sp, so those two roles look the same.
 */
fun bocaTypography() = Typography(displayLarge = TextStyle(fontSize = 72.sp, fontWeight = FontWeight.Light), headlineSmall = TextStyle(fontSize = 26.sp, fontWeight = FontWeight.Medium), titleLarge = TextStyle(fontSize = 21.sp, fontWeight = FontWeight.Medium), titleMedium = TextStyle(fontSize = 17.sp, fontWeight = FontWeight.Medium), bodyLarge = TextStyle(fontSize = 15.sp), bodyMedium = TextStyle(fontSize = 15.sp), bodySmall = TextStyle(fontSize = 13.sp), labelLarge = TextStyle(fontSize = 14.sp, fontWeight = FontWeight.Medium), labelMedium = TextStyle(fontSize = 12.sp), labelSmall = TextStyle(fontSize = 12.sp))

/**
 * IDLE, OFFLINE and LOADING all fall to the else branch and share one neutral tint, while ACTIVE,
 * WARNING and CRITICAL each get their own color.
 */
fun stateColor(level: BocaLevel) = when (level) {
    BocaLevel.ACTIVE -> gold
    BocaLevel.WARNING -> Color(0xFFE7BA72)
    BocaLevel.CRITICAL -> Color(0xFFF09A91)
    else -> Color(0xFFC1BFBC)
}

@Composable
internal fun StatusLabel(status: BocaStatus, modifier: Modifier = Modifier) {
    Row(modifier, horizontalArrangement = Arrangement.spacedBy(5.dp), verticalAlignment = Alignment.CenterVertically) {
        // The when lists every BocaLevel, so it needs no else; WARNING and CRITICAL share an icon
        // and differ only by the tint from stateColor.
        val icon = when (status.level) {
            BocaLevel.ACTIVE -> Icons.Outlined.CheckCircle
            BocaLevel.WARNING -> Icons.Outlined.WarningAmber
            BocaLevel.OFFLINE -> Icons.Outlined.CloudOff
            BocaLevel.LOADING -> Icons.Outlined.Sync
            BocaLevel.IDLE -> Icons.Outlined.Info
            BocaLevel.CRITICAL -> Icons.Outlined.WarningAmber
        }
        // The icon has no content description because the text beside it carries the same status.
        Icon(icon, contentDescription = null, modifier = Modifier.size(16.dp), tint = stateColor(status.level))
        // One line with an ellipsis keeps the row height fixed when the status text is long.
        Text(status.text, color = stateColor(status.level), fontSize = 11.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
    }
}


@Composable
fun YandexFallback(reason: String) {
    val context = LocalContext.current
    Column(horizontalAlignment = Alignment.Start, verticalArrangement = Arrangement.Top) {
        Text(reason, color = white.copy(alpha=.75f), fontSize = 13.sp)
        // Uses the installed app's launch intent when the package manager returns one, otherwise a
        // view intent for a web page; if startActivity throws, for example because nothing can
        // handle the intent, a short toast is shown instead of a crash.
        TextButton(onClick = {
            val intent = context.packageManager.getLaunchIntentForPackage("com.yandex.iot") ?: Intent(Intent.ACTION_VIEW, Uri.parse("https://alice.yandex.ru/smart-home"))
            try { context.startActivity(intent) } catch (_: Exception) { Toast.makeText(context, "Не удалось открыть Яндекс", Toast.LENGTH_SHORT).show() }
        }) { Text("Открыть Яндекс") }
    }
}

@Composable
fun Modifier.pressFeedback(source: MutableInteractionSource): Modifier {
    // The caller must pass the same interaction source its clickable uses, or pressed never
    // becomes true.
    val pressed by source.collectIsPressedAsState()
    // Shrinks to 98% over 120 ms while held, so a 200 dp card draws at 196 dp; the scaling happens
    // in the graphics layer, so layout size and neighbors stay put.
    val scale by animateFloatAsState(targetValue = if (pressed) 0.98f else 1f, animationSpec = tween(120), label = "Нажатие")
    return graphicsLayer { scaleX = scale; scaleY = scale }
}
