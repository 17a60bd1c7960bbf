/*
 * Pairs a status level with the display text roomStatus chose.
 */
package com.ralnenia.smarthomepanel

internal data class BocaStatus(
    val level: BocaLevel,
    val text: String,
)
