/*
 * Lists the launchable apps other than this one, maps weather codes to short labels, and converts
 * PanelOptions to and from JSON for PanelStore. The app list comes from LauncherApps; if that list
 * is empty or access is denied, it comes from a launcher-intent query instead. Either way the list
 * is deduplicated by component and sorted by lowercased title. optionsFromJson fills in defaults
 * for missing keys and clamps each number into a range. optionsToJson writes every field back,
 * storing null strings as empty ones, which the loader turns back into null.
 */
package com.ralnenia.smarthomepanel

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.LauncherApps
import android.os.Process
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.util.Locale

// A blank id counts as no wallpaper setting.
internal fun wallpaperSettingKey(id: String?): String? = if (id == null || id.isBlank()) null else id

// installedApps performs package-manager I/O, so it runs on the IO dispatcher.
// Falls back to a launcher-intent query when the LauncherApps list is empty or denied.
internal suspend fun installedApps(context: Context): List<LaunchableApp> = withContext(Dispatchers.IO) {
    (try {
        val launcherApps = context.getSystemService(LauncherApps::class.java)
        // Both branches flatten the component to the same "package/class" form, so distinctBy can
        // match entries from either source.
        launcherApps.getActivityList(null, Process.myUserHandle())
            .filter { it.componentName.packageName != context.packageName }
            .map { LaunchableApp(it.label.toString(), it.componentName.flattenToString()) }
    } catch (e: SecurityException) {
        // Only SecurityException is caught, and the empty list it returns sends control into the
        // fallback query.
        emptyList()
    }).ifEmpty {
        val intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        // The fallback keeps only activities that are both enabled and exported, and again leaves
        // out this app's own package.
        context.packageManager.queryIntentActivities(intent, 0)
            .filter { it.activityInfo.enabled && it.activityInfo.exported && it.activityInfo.packageName != context.packageName }
            .map {
                LaunchableApp(
                    it.loadLabel(context.packageManager).toString(),
                    ComponentName(it.activityInfo.packageName, it.activityInfo.name).flattenToString(),
                )
            }
    }.distinctBy { it.component }.sortedBy { it.title.lowercase(Locale.ROOT) }
}

// Maps a numeric weather code to a short label; unknown codes get a generic one.
internal fun weatherLabel(code: Int): String = when (code) {
    0 -> "\u042f\u0441\u043d\u043e"
    1, 2 -> "\u041c\u0430\u043b\u043e\u043e\u0431\u043b\u0430\u0447\u043d\u043e"
    3 -> "\u041e\u0431\u043b\u0430\u0447\u043d\u043e"
    45, 48 -> "\u0422\u0443\u043c\u0430\u043d"
    // Codes missing from every branch, such as 4 or 52, fall through to the generic label.
    51, 53, 55 -> "\u041c\u043e\u0440\u043e\u0441\u044c"
    56, 57, 66, 67 -> "\u041b\u0435\u0434\u044f\u043d\u043e\u0439 \u0434\u043e\u0436\u0434\u044c"
    61, 63, 65, 80, 81, 82 -> "\u0414\u043e\u0436\u0434\u044c"
    71, 73, 75, 77, 85, 86 -> "\u0421\u043d\u0435\u0433"
    95, 96, 99 -> "\u0413\u0440\u043e\u0437\u0430"
    else -> "\u041f\u043e\u0433\u043e\u0434\u0430"
}

/**
 * Reads the stored JSON through optionJson and parses it. saveOptions below is the matching write.
 */
internal fun PanelStore.loadOptions(): PanelOptions = optionsFromJson(optionJson())

internal fun optionsFromJson(j: JSONObject): PanelOptions = j.run {
    // Only these saver durations are accepted; a stored value such as 7 falls back to 10.
    val values = listOf(1, 5, 10, 30)
    // Arguments are positional, so their order must match the PanelOptions constructor. Stored
    // out-of-range numbers are clamped, so a clockScale of 1.5 loads as 1.1. holdSeconds loads as
    // 5 only when 5 is stored; any other value becomes 3.
    PanelOptions(
        optBoolean("fahrenheit"),
        optBoolean("showWeather", true),
        optBoolean("clock24", true),
        optBoolean("showDate", true),
        optDouble("clockScale", 1.0).toFloat().coerceIn(0.8f, 1.1f),
        optDouble("brightness", -1.0).toFloat().coerceIn(-1f, 1f),
        optBoolean("keepOnCharging", true),
        optBoolean("fullscreen", true),
        optBoolean("nightDim"),
        optBoolean("saverEnabled", true),
        optInt("saverMinutes", 10).takeIf { it in values } ?: 10,
        optString("backgroundUri").takeIf { it.isNotBlank() },
        optString("saverUri").takeIf { it.isNotBlank() },
        optDouble("dim", 0.0).toFloat().coerceIn(0f, 0.8f),
        optDouble("tileOpacity", 0.52).toFloat().coerceIn(0.15f, 0.9f),
        optDouble("goldIntensity", 1.0).toFloat().coerceIn(0.4f, 1f),
        optBoolean("locked"),
        if (optInt("holdSeconds", 3) == 5) 5 else 3,
        optDouble("saverDim", 0.25).toFloat().coerceIn(0f, 0.5f),
        optString("wallpaperId").takeIf { it.isNotBlank() },
        optBoolean("showroom"),
        // Null when the key is absent or not a boolean.
        opt("showRoomPhotos") as? Boolean,
    )
}

internal fun PanelStore.saveOptions(o: PanelOptions) {
    saveOptionJson(optionsToJson(o))
}

internal fun optionsToJson(o: PanelOptions): JSONObject = JSONObject().apply {
    put("fahrenheit", o.fahrenheit); put("showWeather", o.showWeather)
    put("clock24", o.clock24); put("showDate", o.showDate); put("clockScale", o.clockScale)
    put("brightness", o.brightness)
    put("keepOnCharging", o.keepOnCharging); put("fullscreen", o.fullscreen); put("nightDim", o.nightDim)
    put("saverEnabled", o.saverEnabled); put("saverMinutes", o.saverMinutes)
    // Null values are stored as empty strings, and the loader reads blank strings back as null, so
    // a null survives the round trip.
    put("backgroundUri", o.backgroundUri ?: ""); put("saverUri", o.saverUri ?: "")
    put("dim", o.dim); put("tileOpacity", o.tileOpacity); put("goldIntensity", o.goldIntensity)
    // The stored holdSeconds can only be 3 or 5 here, since loading never yields any other value.
    put("locked", o.locked); put("holdSeconds", o.holdSeconds); put("saverDim", o.saverDim); put("wallpaperId", o.wallpaperId ?: "")
    put("showroom", o.showroom)
    // Null omits the key.
    o.showRoomPhotos?.let { put("showRoomPhotos", it) }
}
