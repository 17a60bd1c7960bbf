package com.ralnenia.smarthomepanel

import androidx.compose.runtime.MutableState

/**
 * Click action of a room row in the display settings: opens the room, or closes it when it is the
 * open one.
 */
internal class RoomToggleAction(
    private val expanded: Boolean,
    private val roomId: String,
    private val expandedRoom: MutableState<String?>
) : () -> Unit {
    override fun invoke() {
        expandedRoom.value = if (expanded) null else roomId
    }
}
