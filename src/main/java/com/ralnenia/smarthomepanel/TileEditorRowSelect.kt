package com.ralnenia.smarthomepanel

import androidx.compose.runtime.MutableState

/**
 * Click handler of an app's row: stores the app's component as the selected value.
 */
internal class TileEditorRowSelect(
    private val app: LaunchableApp,
    private val selected: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        selected.value = app.component
    }
}
