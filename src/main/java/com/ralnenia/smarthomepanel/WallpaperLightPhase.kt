package com.ralnenia.smarthomepanel

/** Грубая фаза дня для фона. */
enum class WallpaperLightPhase {
    /**
     * Declaration order runs through one day from night to dusk, so reordering changes ordinal and
     * comparison meaning.
     */
    NIGHT,
    PREDAWN,
    SUNRISE,
    MORNING,
    DAY,
    AFTERNOON,
    GOLDEN_HOUR,
    DUSK,
}
