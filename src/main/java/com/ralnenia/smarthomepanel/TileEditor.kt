/*
 * Edits one launcher tile in a dialog that fills 80% of the width and 85% of the height. The
 * editor state is seeded from the tile. A one-time background load fills the app list and the
 * loading and error flags. TileEditorContent reads and writes all of that state.
 */
package com.ralnenia.smarthomepanel

import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import java.util.concurrent.CancellationException

/**
 * Dialog for one launcher tile: loads the installed apps once and hands every state holder to
 * TileEditorContent; nothing is stored until its Save calls onSave.
 */
@Composable
fun TileEditor(index: Int, tile: Tile, onDismiss: () -> Unit, onSave: (Tile) -> Unit) {
    val context = LocalContext.current
    // remember has no key, so a new tile argument does not reseed these values, and edits survive
    // recomposition.
    val title = remember { mutableStateOf(tile.title) }
    val query = remember { mutableStateOf("") }
    val autoIcon = remember { mutableStateOf(tile.autoIcon) }
    val apps = remember { mutableStateOf(emptyList<LaunchableApp>()) }
    val selected = remember { mutableStateOf(tile.component) }
    val loading = remember { mutableStateOf(true) }
    val error = remember { mutableStateOf(false) }
    // The Unit key runs the load once each time the dialog enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) {
        try {
            apps.value = installedApps(context)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            error.value = true
        } finally {
            loading.value = false
        }
    }
    Dialog(onDismiss, DialogProperties(usePlatformDefaultWidth = false)) {
        Surface(Modifier.fillMaxWidth(0.8f).fillMaxHeight(0.85f), RoundedCornerShape(24.dp), ink, white) {
            // TileEditorContent returns a composable, which the trailing () invokes inside the
            // surface.
            TileEditorContent(index, title, query, autoIcon, apps, selected, loading, error, onDismiss, onSave)()
        }
    }
}
