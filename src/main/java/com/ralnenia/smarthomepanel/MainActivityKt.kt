package com.ralnenia.smarthomepanel

import android.widget.Toast
import androidx.compose.foundation.layout.Box
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.Text
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shadow
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.TextUnit

val Gold = Color(0xFFD7BC94)
val Ink = Color(0xFF151619)
val White = Color(0xFFF0EFEC)

fun panelColors(): ColorScheme = darkColorScheme(
    primary = Gold,
    onPrimary = Ink,
    secondary = Gold,
    onSecondary = Ink,
    secondaryContainer = Color(0xFF55452F),
    onSecondaryContainer = White,
    tertiary = Gold,
    onTertiary = Ink,
    background = Ink,
    onBackground = White,
    surface = Ink,
    onSurface = White,
    surfaceVariant = Color(0xFF353027),
    onSurfaceVariant = Color(0xFFD5D1C9),
    outline = Color(0xFF9B8A70),
    outlineVariant = Color(0xFF554D40),
)

@Composable
private fun LegibleClockText(
    text: String,
    color: Color,
    fontSize: TextUnit,
    letterSpacing: TextUnit,
    modifier: Modifier = Modifier,
    legible: Boolean,
) {
    val style = if (legible) {
        // Soft drop shadow, 2 offset down with blur 8, applied only to the top text layer so the
        // outline layer casts none.
        TextStyle(shadow = Shadow(Color.Black.copy(alpha = 0.78f), Offset(0f, 2f), 8f))
    } else {
        TextStyle.Default
    }
    Box(modifier = modifier) {
        if (legible) {
            // Dark outline drawn beneath the text to keep it readable on bright backgrounds
            Text(
                text = text,
                color = Color(0x65000000),
                fontSize = fontSize,
                fontWeight = FontWeight.Light,
                letterSpacing = letterSpacing,
                maxLines = 1,
                style = TextStyle(drawStyle = Stroke(width = if (fontSize.value > 30f) 1.1f else 0.7f)),
            )
        }
        // Drawn after the outline inside the same Box, so it paints on top; both layers share
        // size, weight and spacing so their glyphs align.
        Text(
            text = text,
            color = color,
            fontSize = fontSize,
            fontWeight = FontWeight.Light,
            letterSpacing = letterSpacing,
            maxLines = 1,
            style = style,
        )
    }
}

/** Shows the agreement screen until consent is stored, then the licensed panel. */
@Composable
internal fun NovaEntry(
    foreground: Boolean,
    launch: (Tile) -> Unit,
    onContinue: () -> Unit,
) {
    val context = LocalContext.current
    // Read once per composition via remember with no key, so consent stored elsewhere while this
    // is shown is not picked up until the entry leaves and re-enters composition.
    var accepted by remember { mutableStateOf(AgreementConsent.isAccepted(context)) }
    if (accepted) {
        // The gate shows instructions only while in the foreground.
        LicenseGate(showInstructions = foreground) { Panel(foreground, launch) }
    } else {
        // Keyed on context so the same callback instance survives recomposition; a new context
        // rebuilds it with a fresh capture.
        val accept = remember(context) {
            {
                // The screen switches only when the store reports success; on failure accepted
                // stays false and the agreement remains visible so the user can retry.
                if (AgreementConsent.accept(context)) {
                    accepted = true
                } else {
                    Toast.makeText(context, "Не удалось сохранить согласие. Попробуйте ещё раз.", Toast.LENGTH_LONG).show()
                }
            }
        }
        AgreementScreen(onAccept = accept, onContinue = onContinue)
    }
}
