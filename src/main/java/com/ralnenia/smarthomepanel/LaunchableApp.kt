/*
 * Plain value pairing a display title with a component string.
 */
package com.ralnenia.smarthomepanel

data class LaunchableApp(
    val title: String,
    val component: String,
)
