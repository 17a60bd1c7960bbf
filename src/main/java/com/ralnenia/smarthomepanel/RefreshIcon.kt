/*
 * Draws the refresh icon, whose content description and tint both follow home.stale: stale
 * readings get the gold tint and one fixed description, while fresh ones get a dimmer 65% white
 * and another.
 */
package com.ralnenia.smarthomepanel

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

@Composable
fun RefreshIcon (
    home: HomeController,
    scale: Float
) {
    val description = if (home.stale) {
        "\u041f\u043e\u043a\u0430\u0437\u0430\u043d\u0438\u044f \u0443\u0441\u0442\u0430\u0440\u0435\u043b\u0438. \u041e\u0431\u043d\u043e\u0432\u0438\u0442\u044c"
    } else {
        "\u041e\u0431\u043d\u043e\u0432\u0438\u0442\u044c \u0434\u043e\u043c"
    }

    // Stale readings highlight the refresh icon
    val tint = if (
        home.stale
    ) {
        gold
    } else {
        white.copy(alpha = 0.65f)
    }

    // Sized through scaledDp from a base of 22, slightly smaller than the base of 26 used by the
    // connection and settings icons.
    Icon (
        imageVector = Icons.Default.Refresh,
        contentDescription = description,
        modifier = Modifier.size(
            scaledDp (
                scale = scale,
                value = 22f
            )
        ),
        tint = tint
    )
}
