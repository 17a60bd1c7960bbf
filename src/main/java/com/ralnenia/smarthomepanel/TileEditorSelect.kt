package com.ralnenia.smarthomepanel

import androidx.compose.runtime.MutableState

/**
 * Click handler of an app's row and of its radio button: stores the app's component as the selected
 * value.
 */
internal class TileEditorSelect(
    private val app: LaunchableApp,
    private val selected: MutableState<String?>,
) : () -> Unit {
    /**
     * Only the selection changes; the tile is stored when Save calls onSave.
     */
    override fun invoke() {
        selected.value = app.component
    }
}
