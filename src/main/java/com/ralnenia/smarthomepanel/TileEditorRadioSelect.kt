package com.ralnenia.smarthomepanel

import androidx.compose.runtime.MutableState

/**
 * Click handler of an app's radio button: stores the app's component as the selected value.
 */
internal class TileEditorRadioSelect(
    private val app: LaunchableApp,
    private val selected: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        selected.value = app.component
    }
}
