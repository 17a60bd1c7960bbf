/*
 * Renders a weather sheet for a city: current conditions, data age, source and a per-day forecast,
 * with a refresh button below the scrolling content. WeatherDetails reads only its parameters and
 * hands every action back through onDismiss and onRefresh. minutesAgoLabel and temp format the
 * values it shows, and temperatures stay in Celsius until display.
 */
package com.ralnenia.smarthomepanel

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlin.math.roundToInt

// Russian plural forms: 1/21 "минуту", 2-4/22-24 "минуты", otherwise "минут"
fun minutesAgoLabel(fetchedAt: Long, now: Long = System.currentTimeMillis()): String {
    // A negative gap, where the fetch time is ahead of now, clamps to 0, and integer division
    // floors, so 119 999 ms gives 1 minute.
    val minutes = (((now - fetchedAt).coerceAtLeast(0)) / 60_000L).toInt()
    return when {
        minutes < 1 -> "Обновлено только что"
        // Teens are excluded: 21 gives "минуту" but 11 falls through to "минут".
        minutes % 10 == 1 && minutes % 100 != 11 -> "Обновлено $ минуту назад"
        // 23 gives "минуты", while 12..14, 112 and all other values go to "минут"; the "$"
        // placeholder is then replaced with the number.
        minutes % 10 in 2..4 && minutes % 100 !in 12..14 -> "Обновлено $ минуты назад"
        else -> "Обновлено $ минут назад"
    }.replace("$", minutes.toString())
}

/**
 * The column takes weight 1f so the refresh button stays below it; with no weather, failed picks
 * an error text instead of the loading text.
 */
@Composable
fun WeatherDetails(
    city: City?,
    weather: Weather?,
    failed: Boolean,
    fahrenheit: Boolean,
    onDismiss: () -> Unit,
    onRefresh: () -> Unit
) = PanelSheet(
    title = city?.name ?: "Погода",
    onDismiss = onDismiss,
    content = {
        Column(
            Modifier.weight(1f).verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(16.dp)
        ) {
            if (weather == null) {
                Text(if (failed) "Прогноз недоступен. Проверьте подключение." else "Загрузка прогноза…")
            } else {
                Text("${temp(fahrenheit, weather.temperature)} · ${weatherLabel(weather.code)}", style = MaterialTheme.typography.titleLarge)
                // With data present, failed means an older forecast is still shown, so a notice is
                // added rather than hiding it.
                if (failed) Text("Показан последний полученный прогноз", color = gold)
                Text(minutesAgoLabel(weather.fetchedAt), style = MaterialTheme.typography.bodySmall)
                weather.provider?.let { Text("Источник погоды: ${it.title}", color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.6f), style = MaterialTheme.typography.bodySmall) }
                if (weather.days.isEmpty()) {
                    Text("Прогноз по дням недоступен", style = MaterialTheme.typography.bodySmall)
                } else {
                    Text("Прогноз", style = MaterialTheme.typography.titleSmall)
                    weather.days.forEachIndexed { index, day ->
                        Row(Modifier.fillMaxWidth().heightIn(min = 54.dp), Arrangement.Start, Alignment.CenterVertically) {
                            // The first day is labelled as today without checking its date; the
                            // others must be ISO yyyy-MM-dd strings and get Russian weekday and
                            // month abbreviations.
                            val date = if (index == 0) "Сегодня" else LocalDate.parse(day.date).format(DateTimeFormatter.ofPattern("EEE, d MMM", Locale.forLanguageTag("ru")))
                            Text(date, Modifier.weight(1f))
                            NovaWeatherSymbol(novaWeatherKind(day.code, true), Modifier.size(34.dp))
                            Spacer(Modifier.width(14.dp))
                            Text("${temp(fahrenheit, day.low)}  —  ${temp(fahrenheit, day.high)}")
                        }
                    }
                }
            }
        }
        TextButton(onClick = onRefresh) { Text("Обновить") }
    }
)

/**
 * Converts only when fahrenheit is set and rounds to the nearest degree: 21.5 °C becomes 70.7 and
 * shows "71°".
 */
private fun temp(fahrenheit: Boolean, celsius: Double): String {
    val value = if (fahrenheit) celsius * 9 / 5 + 32 else celsius
    return "${value.roundToInt()}°"
}
