package com.ralnenia.smarthomepanel

import androidx.compose.runtime.MutableLongState
import androidx.compose.ui.input.pointer.PointerInputScope

/**
 * Hands all pointer events in this scope to trackLastInteraction, which is given the shared
 * timestamp to update.
 */
suspend fun PointerInputScope.trackInteraction(
    lastInteraction: MutableLongState
) = awaitPointerEventScope {
    trackLastInteraction(lastInteraction)
}
