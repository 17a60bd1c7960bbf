package com.ralnenia.smarthomepanel

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * The home clock block, placed by [layoutInfo] under the title row: the time at the layout's clock
 * size times [clockScale], beside it the date rows and [weatherTemperature], and below, when
 * [showWeekdayLanguage] is set, the week bar with the day that [dayRow] starts with in gold. Empty
 * strings are left out. The home page passes live values, the previews fixed ones.
 */
@Composable
internal fun HomeScreenPreviewContent(
    localTime: String,
    weatherTemperature: String,
    dayRow: String,
    monthRow: String,
    yearRow: String,
    showWeekdayLanguage: Boolean,
    weekBarDays: List<String>,
    layoutInfo: NovaHomeLayoutInfo,
    clockScale: Float = 1f,
) {
    val textScale = layoutInfo.scale
    Column(Modifier.offset(layoutInfo.screenPadding, layoutInfo.topOffset)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            LegibleClockText(localTime, white, (layoutInfo.clockBaseSize * clockScale).sp, (-1).sp, legible = true)
            Column(Modifier.padding(start = 16.dp)) {
                listOf(dayRow to 1f, monthRow to .75f, yearRow to .5f).filter { it.first.isNotEmpty() }.forEach { (text, alpha) ->
                    Text(text, color = white.copy(alpha = alpha), fontSize = (16 * textScale).sp, maxLines = 1)
                }
            }
            if (weatherTemperature.isNotEmpty()) Text(weatherTemperature, Modifier.padding(start = 16.dp), color = gold, fontSize = (28 * textScale).sp)
        }
        if (showWeekdayLanguage) Row(Modifier.padding(top = 6.dp), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            weekBarDays.forEach { day -> Text(day, color = if (dayRow.startsWith(day)) gold else white.copy(alpha = .5f), fontSize = (12 * textScale).sp) }
        }
    }
}
