package com.ralnenia.smarthomepanel

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.roundToInt

private val White = Color(0xFFF0EFEC)

@Composable
private fun WeatherCard(
    city: City?,
    weather: Weather?,
    isError: Boolean,
    scale: Float,
    useFahrenheit: Boolean,
    modifier: Modifier,
    onClick: () -> Unit
) {
    // Celsius value rounded to whole degrees, converted to Fahrenheit when requested.
    fun temp(useFahrenheit: Boolean, celsius: Double): Int = if (useFahrenheit) ((celsius * 9.0 / 5.0) + 32.0).roundToInt() else celsius.roundToInt()

    // An error with data still at hand means the shown data is stale.
    val dimmed = isError && weather != null
    Row(
        modifier
            .graphicsLayer { alpha = if (dimmed) .78f else 1f }
            .glass(28.dp * scale)
            .clickable(onClick = onClick)
            .padding(horizontal = 23.dp * scale),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Null code and day flag are passed through when no weather is held, leaving the symbol to
        // draw its empty state.
        WeatherSymbol(weather?.code, Modifier.size(58.dp * scale), weather?.isDay)
        Spacer(Modifier.width(12.dp * scale))
        // The weighted column takes the leftover width, so long city names are cut with an
        // ellipsis instead of pushing the temperature off the row.
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            Text(city?.name ?: "Выбрать город", color = White, fontSize = 15.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
            Text(
                when {
                    // A missing city wins over every weather state, so the card asks for setup
                    // even if old weather is still held.
                    city == null -> "Настроить погоду"
                    // Order matters: stale data must be checked before the plain error case, since
                    // both have isError set; an error with no data falls through to the retry
                    // text.
                    dimmed -> "Данные устарели"
                    isError -> "Нет данных • повторим"
                    weather == null -> "Обновление…"
                    else -> weatherLabel(weather.code)
                },
                color = White.copy(alpha = if (dimmed) .6f else .85f),
                fontSize = 13.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
        }
        Spacer(Modifier.width(10.dp * scale))
        Text(
            weather?.let { "${if (temp(useFahrenheit, it.temperature) > 0) "+" else ""}${temp(useFahrenheit, it.temperature)}°" } ?: "—°",
            color = White,
            fontSize = 30.sp,
            fontWeight = FontWeight.Normal
        )
        Spacer(Modifier.width(17.dp * scale))
        // The divider stays 1 dp wide at any scale, while its height follows the scale.
        Box(Modifier.width(1.dp).height(56.dp * scale).background(White.copy(alpha = .12f)))
        Column(Modifier.padding(start = 16.dp * scale), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            // High and low go through the same conversion as the main reading, so all three follow
            // the unit toggle; without weather each shows a dash.
            Text("↑ ${weather?.let { temp(useFahrenheit, it.high) }?.toString() ?: "—"}°", color = White, fontSize = 15.sp)
            Text("↓ ${weather?.let { temp(useFahrenheit, it.low) }?.toString() ?: "—"}°", color = White, fontSize = 15.sp)
        }
    }
}

/**
 * These setters only write the given value into the state holder; each write triggers
 * recomposition of readers of that state.
 */
private fun setPanelOptions(target: androidx.compose.runtime.MutableState<PanelOptions>, value: PanelOptions) {
    target.value = value
}
private fun setLongState(target: androidx.compose.runtime.MutableLongState, value: Long) {
    target.longValue = value
}
private fun setBitmap(target: androidx.compose.runtime.MutableState<ImageBitmap>, value: ImageBitmap) {
    target.value = value
}
private fun setRect(target: androidx.compose.runtime.MutableState<Rect>, value: Rect) {
    target.value = value
}
private fun setShift(target: androidx.compose.runtime.MutableState<PixelShift>, value: PixelShift) {
    target.value = value
}
private fun readFloat(target: androidx.compose.runtime.State<Float>): Float = target.value
private fun setTiles(target: androidx.compose.runtime.MutableState<List<Tile>>, value: List<Tile>) {
    target.value = value
}
private fun setCity(target: androidx.compose.runtime.MutableState<City?>, value: City?) {
    target.value = value
}
private fun setWeather(target: androidx.compose.runtime.MutableState<Weather?>, value: Weather?) {
    target.value = value
}
private fun setLongOffset(target: androidx.compose.runtime.MutableLongState, value: Long) {
    target.longValue = value
}
private fun setNullableInt(target: androidx.compose.runtime.MutableState<Int?>, value: Int?) {
    target.value = value
}
private fun setInt(target: androidx.compose.runtime.MutableIntState, value: Int) {
    target.intValue = value
}
private fun setPage(target: androidx.compose.runtime.MutableState<PanelPage>, value: PanelPage) {
    target.value = value
}
/**
 * The target holds a nullable tile, but this setter only ever stores a non-null one.
 */
private fun setTile(target: androidx.compose.runtime.MutableState<Tile?>, value: Tile) {
    target.value = value
}
private fun setApps(target: androidx.compose.runtime.MutableState<List<LaunchableApp>>, value: List<LaunchableApp>) {
    target.value = value
}
private fun setPair(target: androidx.compose.runtime.MutableState<Pair<String, String>>, value: Pair<String, String>) {
    target.value = value
}
private fun setBounds(target: androidx.compose.runtime.MutableState<Rect?>, value: Rect) {
    target.value = value
}
private fun setText(target: androidx.compose.runtime.MutableState<String>, value: String) {
    target.value = value
}
