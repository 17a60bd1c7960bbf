/*
 * Routes each press in this pointer scope to handlePress with the shared page, saver and
 * interaction state, which resets them once the press ends, wherever it landed.
 */
package com.ralnenia.smarthomepanel

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputScope

suspend fun PointerInputScope.detectPanelTaps (
    page: MutableState<PanelPage>,
    saver: MutableState<Boolean>,
    lastInteraction: MutableLongState
) = detectTapGestures (
    onPress = { offset ->
        handlePress (
            offset,
            page,
            saver,
            lastInteraction
        )
    }
)
