package com.ralnenia.smarthomepanel

import android.os.SystemClock
import androidx.compose.foundation.gestures.PressGestureScope
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset

suspend fun PressGestureScope.handlePress(
    offset: Offset,
    page: MutableState<PanelPage>,
    saver: MutableState<Boolean>,
    lastInteraction: MutableLongState
) {
    // Suspends until the press is released or cancelled; the reset below runs either way, since
    // the result is ignored.
    tryAwaitRelease()

    // Once the press ends, go back home, leave the saver and count it as an interaction
    page.value = PanelPage.HOME
    saver.value = false
    // Uses the uptime clock, so the timestamp is unaffected by wall-clock changes; readers must
    // compare against the same clock.
    lastInteraction.longValue = SystemClock.elapsedRealtime()
}
