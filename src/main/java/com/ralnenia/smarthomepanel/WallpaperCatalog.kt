/*
 * Holds the fixed list of selectable wallpapers and resolves stored ids against it. Lookups
 * compare ids exactly. byId falls back to the first entry, the time-of-day "classic" option, so an
 * unknown or null id still yields a wallpaper. contains lets callers tell a real match from that
 * fallback. followsTime decides whether the background tracks the time of day, and matteRoomTiles
 * turns on matte room tiles only for "bali".
 */
package com.ralnenia.smarthomepanel

object WallpaperCatalog {

    /**
     * The first entry in options uses this id, so byId's fallback and the default choice are the
     * same wallpaper.
     */
    const val DEFAULT_WALLPAPER_ID = "classic"

    /**
     * Order matters because the first entry is byId's fallback; with a duplicate id only the
     * earlier entry is found, and only the first two entries are dynamic.
     */
    val options: List<WallpaperOption> = listOf(
        WallpaperOption(
            id = DEFAULT_WALLPAPER_ID,
            title = "По времени суток",
            imageResId = R.drawable.panel_background_clean,
            thumbResId = R.drawable.wallpaper_classic_thumb,
            dynamic = true,
        ),
        WallpaperOption(
            id = "bali",
            title = "Бали",
            imageResId = R.drawable.wallpaper_bali_day,
            thumbResId = R.drawable.wallpaper_bali_morning,
            dynamic = true,
        ),
        WallpaperOption("bronze", "Бронза", R.drawable.wallpaper_01, R.drawable.wallpaper_01_thumb),
        WallpaperOption("smoke", "Дымка", R.drawable.wallpaper_02, R.drawable.wallpaper_02_thumb),
        WallpaperOption("sunset", "Закат", R.drawable.wallpaper_03, R.drawable.wallpaper_03_thumb),
        WallpaperOption("stone", "Камень", R.drawable.wallpaper_04, R.drawable.wallpaper_04_thumb),
        WallpaperOption("depth", "Глубина", R.drawable.wallpaper_05, R.drawable.wallpaper_05_thumb),
        WallpaperOption("dawn", "Рассвет", R.drawable.wallpaper_06, R.drawable.wallpaper_06_thumb),
        WallpaperOption("dusk", "Сумрак", R.drawable.wallpaper_07, R.drawable.wallpaper_07_thumb),
        WallpaperOption("silk", "Шёлк", R.drawable.wallpaper_08, R.drawable.wallpaper_08_thumb),
    )

    fun byId(id: String?): WallpaperOption =
        options.firstOrNull { it.id == id } ?: options.first()

    fun contains(id: String?): Boolean = options.any { it.id == id }

    /**
     * Следует ли фон времени суток. Без id — только если нет своего фона;
     * иначе — если обои с таким id в каталоге динамические.
     */
    fun followsTime(id: String?, hasCustomBackground: Boolean = false): Boolean =
        if (id == null) !hasCustomBackground
        else options.any { it.id == id && it.dynamic }

    /** Матовые плашки комнат нужны только под обоями «bali». */
    fun matteRoomTiles(id: String?): Boolean = id == "bali"
}
