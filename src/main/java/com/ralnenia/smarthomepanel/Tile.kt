package com.ralnenia.smarthomepanel

/** One of the five app tiles: its title, the launch component it opens and whether the app's own icon is shown. */
data class Tile(val title: String, val component: String?, val autoIcon: Boolean = true)
