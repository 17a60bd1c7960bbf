/*
 * Dashboard heights for the category and room sections, with a default gap.
 */
package com.ralnenia.smarthomepanel

data class DashboardHeights(
    val category: Float,
    val room: Float,
    val gap: Float = 12f,
)
