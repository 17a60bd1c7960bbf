/*
 * Twelve weather kinds from SUN to STORM, plus moon, wind and UNKNOWN.
 */
package com.ralnenia.smarthomepanel

internal enum class NovaWeatherKind {
    SUN, PARTLY, CLOUDY, FOG, DRIZZLE, RAIN, SNOW, STORM, MOON, MOON_CLOUD, WIND, UNKNOWN
}
