/*
 * Supplies RowScope content with plain default-styled text for an open-in-Yandex button.
 */
package com.ralnenia.smarthomepanel

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal val openInYandexContent: @Composable RowScope.() -> Unit = {
    Text("Открыть в Яндексе")
}
