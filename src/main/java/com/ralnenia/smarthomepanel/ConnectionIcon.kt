/*
 * Draws a Wi-Fi status icon, picking the glyph from the shared connected flag and sizing it
 * through scaledDp with the caller's scale over a base of 26.
 */
package com.ralnenia.smarthomepanel

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Wifi
import androidx.compose.material.icons.filled.WifiOff
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier

@Composable
fun ConnectionIcon (
    connected: MutableState<Boolean>,
    scale: Float
) {
    // Reading connected.value during composition makes this icon recompose whenever the flag
    // changes, swapping between the two glyphs.
    val imageVector = if (connected.value) {
        Icons.Default.Wifi
    } else {
        Icons.Default.WifiOff
    }

    val tint = white.copy(
        alpha = 0.9f
    )

    Icon (
        imageVector = imageVector,
        contentDescription = "\u041d\u0430\u0441\u0442\u0440\u043e\u0439\u043a\u0438 Wi-Fi",
        modifier = Modifier.size(
            scaledDp (
                scale = scale,
                value = 26f
            )
        ),
        tint = tint
    )
}
