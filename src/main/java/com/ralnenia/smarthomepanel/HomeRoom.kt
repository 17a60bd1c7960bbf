/*
 * A room identified by id, with its display name and owning home.
 */
package com.ralnenia.smarthomepanel

data class HomeRoom(
    val id: String,
    val name: String,
    val home: String,
)
