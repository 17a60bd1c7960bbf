/*
 * Defines icon and label content for sheet controls. Refresh and back are plain icon lambdas with
 * content descriptions, while room settings is RowScope content pairing an icon with text.
 */
package com.ralnenia.smarthomepanel

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ArrowBack
import androidx.compose.material.icons.outlined.Refresh
import androidx.compose.material.icons.outlined.Tune
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Typed as a plain composable lambda rather than RowScope, so it suits a slot that expects a bare
 * icon.
 */
internal val refreshIconContent: @Composable () -> Unit = {
    Icon(Icons.Outlined.Refresh, "Обновить", tint = Muted)
}

/**
 * The icon gets a null description because the text beside it already names the action, and the 8
 * dp spacer separates the two.
 */
internal val roomSettingsContent: @Composable RowScope.() -> Unit = {
    Icon(Icons.Outlined.Tune, null, modifier = Modifier.size(22.dp))
    Spacer(Modifier.width(8.dp))
    Text("Настройки комнаты")
}

internal val backIconContent: @Composable () -> Unit = {
    Icon(Icons.Outlined.ArrowBack, "Назад", tint = gold)
}
