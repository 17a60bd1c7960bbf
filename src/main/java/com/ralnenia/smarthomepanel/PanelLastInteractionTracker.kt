package com.ralnenia.smarthomepanel

import android.os.SystemClock
import androidx.compose.runtime.MutableLongState
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerEventType

// Records the time of every press seen in the initial pass, without consuming it.
internal suspend fun AwaitPointerEventScope.trackLastInteraction(lastInteraction: MutableLongState) {
    // Loops for the life of the pointer input; it is cancelled with the enclosing pointer scope.
    while (true) {
        val event = awaitPointerEvent(PointerEventPass.Initial)
        if (event.type == PointerEventType.Press) {
            // Elapsed realtime keeps counting through deep sleep and is not affected by wall clock
            // changes.
            lastInteraction.longValue = SystemClock.elapsedRealtime()
        }
    }
}
