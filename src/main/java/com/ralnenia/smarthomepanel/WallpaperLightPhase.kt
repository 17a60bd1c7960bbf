package com.ralnenia.smarthomepanel

import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneId
import java.time.ZoneOffset
import java.time.ZonedDateTime
import kotlin.math.PI
import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.sin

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

/**
 * Phase of daylight at the city ([lat], [lon]) for the local [time] and [date] in [zone], from the
 * sun's elevation (NOAA's solar-position approximation); NIGHT when the city is unknown.
 */
fun wallpaperLightPhase(time: LocalTime, lat: Double?, lon: Double?, date: LocalDate, zone: ZoneId): WallpaperLightPhase {
    if (lat == null || lon == null) return WallpaperLightPhase.NIGHT
    val utc = ZonedDateTime.of(date, time, zone).withZoneSameInstant(ZoneOffset.UTC)
    val minutes = utc.hour * 60 + utc.minute + utc.second / 60.0
    val g = 2 * PI / 365 * (utc.dayOfYear - 1 + (minutes / 60 - 12) / 24)
    val equation = 229.18 * (0.000075 + 0.001868 * cos(g) - 0.032077 * sin(g) - 0.014615 * cos(2 * g) - 0.040849 * sin(2 * g))
    val declination = 0.006918 - 0.399912 * cos(g) + 0.070257 * sin(g) - 0.006758 * cos(2 * g) +
        0.000907 * sin(2 * g) - 0.002697 * cos(3 * g) + 0.00148 * sin(3 * g)
    // Hour angle in degrees: negative before solar noon, positive after.
    val hourAngle = ((minutes + equation + 4 * lon) / 4 - 180).let { ((it + 540) % 360) - 180 }
    val latRad = Math.toRadians(lat)
    val elevation = Math.toDegrees(asin(sin(latRad) * sin(declination) + cos(latRad) * cos(declination) * cos(Math.toRadians(hourAngle))))
    val rising = hourAngle < 0
    return when {
        elevation < -12 -> WallpaperLightPhase.NIGHT
        elevation < -0.833 -> if (rising) WallpaperLightPhase.PREDAWN else WallpaperLightPhase.DUSK
        elevation < 6 -> if (rising) WallpaperLightPhase.SUNRISE else WallpaperLightPhase.GOLDEN_HOUR
        // Two hours either side of solar noon count as day.
        hourAngle < -30 -> WallpaperLightPhase.MORNING
        hourAngle <= 30 -> WallpaperLightPhase.DAY
        else -> WallpaperLightPhase.AFTERNOON
    }
}

/** The time-of-day image of [phase]: wallpaper_bali_* for "bali", else wallpaper_time_*. */
fun timeWallpaperResource(phase: WallpaperLightPhase, wallpaperId: String?): Int = if (wallpaperId == "bali") {
    when (phase) {
        WallpaperLightPhase.NIGHT -> R.drawable.wallpaper_bali_night
        WallpaperLightPhase.PREDAWN -> R.drawable.wallpaper_bali_predawn
        WallpaperLightPhase.SUNRISE -> R.drawable.wallpaper_bali_sunrise
        WallpaperLightPhase.MORNING -> R.drawable.wallpaper_bali_morning
        WallpaperLightPhase.DAY -> R.drawable.wallpaper_bali_day
        WallpaperLightPhase.AFTERNOON -> R.drawable.wallpaper_bali_afternoon
        WallpaperLightPhase.GOLDEN_HOUR -> R.drawable.wallpaper_bali_golden
        WallpaperLightPhase.DUSK -> R.drawable.wallpaper_bali_dusk
    }
} else {
    when (phase) {
        WallpaperLightPhase.NIGHT -> R.drawable.wallpaper_time_night
        WallpaperLightPhase.PREDAWN -> R.drawable.wallpaper_time_predawn
        WallpaperLightPhase.SUNRISE -> R.drawable.wallpaper_time_sunrise
        WallpaperLightPhase.MORNING -> R.drawable.wallpaper_time_morning
        WallpaperLightPhase.DAY -> R.drawable.wallpaper_time_day
        WallpaperLightPhase.AFTERNOON -> R.drawable.wallpaper_time_afternoon
        WallpaperLightPhase.GOLDEN_HOUR -> R.drawable.wallpaper_time_golden
        WallpaperLightPhase.DUSK -> R.drawable.wallpaper_time_dusk
    }
}

/** The WMO codes that weatherLabel calls drizzle, freezing rain, rain or a storm. */
fun isRainyWeatherCode(code: Int): Boolean = code in setOf(51, 53, 55, 56, 57, 61, 63, 65, 66, 67, 80, 81, 82, 95, 96, 99)
