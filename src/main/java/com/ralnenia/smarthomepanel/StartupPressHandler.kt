package com.ralnenia.smarthomepanel

import android.os.SystemClock
import androidx.compose.foundation.gestures.PressGestureScope
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset

// Hides the startup overlay on release, but only once it has been shown for at least 3 seconds.
private class StartupPressHandler(
    private val startupStartedAt: Long,
    private val startupVisible: MutableState<Boolean>,
) : suspend (PressGestureScope, Offset) -> Unit {
    /**
     * Waits for the press to end or be cancelled; the overlay is checked only afterwards, so
     * holding a finger down never hides it early.
     */
    override suspend fun invoke(scope: PressGestureScope, offset: Offset) {
        scope.tryAwaitRelease()
        if (SystemClock.elapsedRealtime() - startupStartedAt >= 3_000 && startupVisible.value) {
            startupVisible.value = false
        }
    }
}
