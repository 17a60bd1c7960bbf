/*
 * Holds every panel setting as one immutable value with defaults for each field, so an instance
 * made with no arguments is a complete configuration. Whether room photos show is derived from two
 * of its fields.
 */
package com.ralnenia.smarthomepanel

data class PanelOptions(
    val fahrenheit: Boolean = false,
    val showWeather: Boolean = true,
    val clock24: Boolean = true,
    val showDate: Boolean = true,
    val clockScale: Float = 1f,
    val brightness: Float = -1f,
    val keepOnCharging: Boolean = true,
    val fullscreen: Boolean = true,
    val nightDim: Boolean = false,
    val saverEnabled: Boolean = true,
    val saverMinutes: Int = 10,
    val backgroundUri: String? = null,
    val saverUri: String? = null,
    val dim: Float = 0f,
    val tileOpacity: Float = 0.52f,
    val goldIntensity: Float = 1f,
    val locked: Boolean = false,
    val holdSeconds: Int = 3,
    val saverDim: Float = 0.25f,
    val wallpaperId: String? = null,
    val showroom: Boolean = false,
    /** null = по умолчанию (фото скрыты на обоях с матовыми плитками) */
    val showRoomPhotos: Boolean? = null,
) {
    /**
     * An explicit showRoomPhotos always wins. When it is null, the result is the opposite of
     * WallpaperCatalog.matteRoomTiles(wallpaperId), so a true from that check hides the photos.
     */
    val roomPhotosVisible: Boolean
        get() = showRoomPhotos ?: !WallpaperCatalog.matteRoomTiles(wallpaperId)
}
