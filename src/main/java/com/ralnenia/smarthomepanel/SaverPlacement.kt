/*
 * Maps a wallpaper id to a fixed pair of floats for the saver clock.
 */
package com.ralnenia.smarthomepanel

/**
 * Null and unknown ids get 0.04 to 0.100. "dawn" and "dusk" share one pair.
 */
fun saverClockPlacement(wallpaperId: String?): Pair<Float, Float> =
    when (wallpaperId) {
        "depth" -> 0.303f to 0.101f
        "smoke" -> 0.233f to 0.087f
        "dawn" -> 0.618f to 0.093f
        "dusk" -> 0.618f to 0.093f
        "sunset" -> 0.612f to 0.093f
        "bronze" -> 0.265f to 0.093f
        "stone" -> 0.252f to 0.093f
        "silk" -> 0.586f to 0.101f
        else -> 0.04f to 0.100f
    }
