/*
 * Draws a fixed gear icon with a constant content description, tinted white at 90% alpha and sized
 * through scaledDp from a base of 26 with the caller's scale, matching ConnectionIcon's tint and
 * size.
 */
package com.ralnenia.smarthomepanel

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

@Composable
fun SettingsIcon (
    scale: Float
) {
    val tint = white.copy(
        alpha = 0.9f
    )

    Icon (
        imageVector = Icons.Default.Settings,
        contentDescription = "\u041d\u0430\u0441\u0442\u0440\u043e\u0439\u043a\u0438 \u043f\u0430\u043d\u0435\u043b\u0438",
        modifier = Modifier.size(
            scaledDp (
                scale = scale,
                value = 26f
            )
        ),
        tint = tint
    )
}
