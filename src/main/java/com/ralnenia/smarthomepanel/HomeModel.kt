/*
 * Pure helpers for the panel screen with no shared state. They handle swipe navigation across
 * three pages and pick the intercom grid's column count. They also build an open/close command for
 * a device's water control, turn readings into Russian display text and choose artwork from a room
 * name.
 */
package com.ralnenia.smarthomepanel

import java.util.Locale

fun pageAfterSwipe(page: PanelPage, left: Boolean): PanelPage =
    when (page) {
        // HOME sits between the other two pages: a left swipe goes to SCENARIOS and a right swipe
        // to APPS, while a swipe past either end keeps the page.
        PanelPage.HOME -> if (left) PanelPage.SCENARIOS else PanelPage.APPS
        PanelPage.APPS -> if (left) PanelPage.HOME else PanelPage.APPS
        PanelPage.SCENARIOS -> if (left) PanelPage.SCENARIOS else PanelPage.HOME
    }

fun intercomGridColumns(widthDp: Float, count: Int): Int {
    // Each column takes about 224 dp with a 10 dp allowance, so 458 dp gives 468/224 = 2 columns,
    // and narrow widths still get 1.
    val maxColumns = ((widthDp + 10f) / 224f).toInt().coerceIn(1, 3)
    // A count of zero or less still gets one column, and more than three items cap at three.
    val readableColumns = if (count <= 3) count.coerceAtLeast(1) else 3

    return minOf(maxColumns, readableColumns)
}

fun waterCommand(
    device: HomeDevice,
    open: Boolean,
    inverted: Boolean,
): Triple<HomeDevice, HomeCapability, Any>? {
    // Returns null when the device has no water control; otherwise the target state is open xor
    // inverted, so open=true with inverted=true sends false.
    val control = device.waterControl ?: return null
    return Triple(
        first = device,
        second = control,
        third = open xor inverted,
    )
}

fun formatReading(reading: HomeReading): String {
    val raw = reading.value ?: return "Нет данных"

    val text = when (val number = (raw as? Number)?.toDouble()) {
        null -> raw.toString()

        else -> {
            if (!number.isFinite()) {
                return "Нет данных"
            }
            // Percent values round to whole numbers (45.6 gives 46%); other whole values print
            // bare, and fractions get one decimal in Russian style, so 21.37 gives 21,4.
            val rounded = if (reading.unit == "unit.percent") {
                kotlin.math.round(number).toInt().toString()
            } else {
                val integral = number.toLong()
                if (number == integral.toDouble()) {
                    integral.toString()
                } else {
                    String.format(Locale.forLanguageTag("ru"), "%.1f", number)
                }
            }
            val suffix = when (reading.unit) {
                "unit.percent" -> "%"
                "unit.temperature.celsius" -> "°C"
                "unit.temperature.kelvin" -> " K"
                "unit.ppm" -> " ppm"
                else -> ""
            }

            rounded + suffix
        }
    }

    // Text state values become Russian labels, and any other text passes through unchanged.
    return when (text) {
        "opened" -> "Открыто"
        "closed" -> "Закрыто"
        "detected" -> "Обнаружено"
        "not_detected" -> "Не обнаружено"
        "leak" -> "Протечка"
        "dry" -> "Сухо"
        "normal" -> "В норме"

        else -> text
    }
}

fun roomArtworkIndex(name: String): Int {
    val normalized = name.trim().lowercase()

    // The first match wins, so "гостевая ванная" gives 6 rather than 0; unmatched names get 12.
    return when {
        listOf("ванн", "сануз", "туалет", "душев").any(normalized::contains) -> 6
        listOf("гараж", "паркинг").any(normalized::contains) -> 7
        listOf("постир", "прачеч", "прач").any(normalized::contains) -> 8
        listOf("кабинет", "офис", "рабоч").any(normalized::contains) -> 9
        listOf("столов", "обеден").any(normalized::contains) -> 10
        listOf("балкон", "лодж", "террас").any(normalized::contains) -> 11
        listOf("спальн", "гостев").any(normalized::contains) -> 0
        listOf("прихож", "входн").any(normalized::contains) -> 1
        listOf("кух").any(normalized::contains) -> 2
        listOf("корид", "холл").any(normalized::contains) -> 3
        listOf("детск", "игров").any(normalized::contains) -> 4
        listOf("гостин", "зал").any(normalized::contains) -> 5
        else -> 12
    }
}
