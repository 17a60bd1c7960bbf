/*
 * One sensor value with its unit key, which formatReading turns into display text.
 */
package com.ralnenia.smarthomepanel

data class HomeReading(
    val instance: String,
    val value: Any?,
    val unit: String,
    val updated: Double?,
)
