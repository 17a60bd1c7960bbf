/*
 * Waits for taps in a pointer-input scope and does nothing on each.
 */
package com.ralnenia.smarthomepanel

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.input.pointer.PointerInputScope

private suspend fun PointerInputScope.detectGlassTaps() {
    detectTapGestures(onTap = { })
}
