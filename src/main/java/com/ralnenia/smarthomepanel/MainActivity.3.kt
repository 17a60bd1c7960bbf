package com.ralnenia.smarthomepanel

import android.graphics.BitmapFactory
import android.net.Uri
import android.widget.Toast
import androidx.compose.animation.Crossfade
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.BlurredEdgeTreatment
import androidx.compose.ui.draw.blur
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp

import java.time.Instant
import java.time.ZoneId

import kotlin.math.max

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

@Composable
private fun PanelBackground(
    wallpaperId: String?,
    uri: String?,
    saverProgress: Float,
    shift: PixelShift,
    timeMillis: Long,
    city: City?,
    weatherCode: Int?,
    weatherUpdatedAtMillis: Long?,
    onBitmapLoaded: (ImageBitmap) -> Unit
) {
    val resources = LocalContext.current.resources
    // The latest callback is read when a load finishes, even if it changed while decoding.
    val notifyLoaded by rememberUpdatedState(onBitmapLoaded)
    var bitmap by remember(resources) { mutableStateOf<ImageBitmap?>(null) }
    val context = LocalContext.current
    // The zoned time is recomputed only when timeMillis changes.
    val time = remember(timeMillis) { Instant.ofEpochMilli(timeMillis).atZone(ZoneId.systemDefault()) }
    val followsTime = WallpaperCatalog.followsTime(wallpaperId, uri != null)
    val phase = if (followsTime) {
        wallpaperLightPhase(
            time.toLocalTime(),
            city?.latitude,
            city?.longitude,
            time.toLocalDate(),
            time.zone
        )
    } else {
        null
    }
    // Weather is only trusted when it was updated within the last two hours.
    val weatherIsFresh = weatherUpdatedAtMillis != null &&
        (timeMillis - weatherUpdatedAtMillis) in 0L..7_200_000L
    // The rain image replaces the time-of-day one only for fresh weather and never for bali.
    val builtinRes: Int? = if (followsTime) {
        if (wallpaperId != "bali" && weatherIsFresh && weatherCode != null && isRainyWeatherCode(weatherCode)) {
            R.drawable.wallpaper_weather_rain
        } else {
            // With no phase available, the night image is used.
            timeWallpaperResource(phase ?: WallpaperLightPhase.NIGHT, wallpaperId)
        }
    } else if (wallpaperId != null) {
        WallpaperCatalog.options.firstOrNull { it.id == wallpaperId }?.imageResId
    } else {
        null
    }

    // Keys include builtinRes, so a phase change or rain switch reloads the image; a change to the
    // load callback alone does not restart the load.
    LaunchedEffect(resources, wallpaperId, uri, builtinRes) {
        var usedFallback = false
        bitmap = withContext(Dispatchers.IO) {
            // A custom image from the given uri wins; otherwise the built-in drawable is decoded.
            val custom = uri?.let { value ->
                runCatching {
                    context.contentResolver.openInputStream(Uri.parse(value))?.use { BitmapFactory.decodeStream(it) }
                }.getOrNull()
            }
            // A uri that is set but yields no image counts as a fallback, whether opening threw,
            // returned null or decoding failed.
            if (uri != null && custom == null) {
                usedFallback = true
            }
            (custom ?: builtinRes?.let { BitmapFactory.decodeResource(resources, it) })?.asImageBitmap()
        }
        // The callback fires only after a successful decode, never for a null result.
        bitmap?.let { notifyLoaded(it) }
        if (usedFallback) {
            Toast.makeText(
                context,
                "\u0412\u044b\u0431\u0440\u0430\u043d\u043d\u043e\u0435 \u0438\u0437\u043e\u0431\u0440\u0430\u0436\u0435\u043d\u0438\u0435 \u043d\u0435\u0434\u043e\u0441\u0442\u0443\u043f\u043d\u043e. \u041f\u043e\u043a\u0430\u0437\u0430\u043d \u0432\u0441\u0442\u0440\u043e\u0435\u043d\u043d\u044b\u0439 \u0444\u043e\u043d.",
                Toast.LENGTH_LONG
            ).show()
        }
    }

    // Crossfading over the bitmap itself animates each newly loaded image over 1.3 seconds.
    Crossfade(
        targetState = bitmap,
        animationSpec = tween(durationMillis = 1300),
        label = "wallpaper transition"
    ) { image ->
        if (image != null) {
            Image(
                bitmap = image,
                contentDescription = null,
                modifier = Modifier
                    .fillMaxSize()
                    .graphicsLayer {
                        // At saverProgress 0 the scale is the base (1.012 for bali, else 1); at 1
                        // the overscan factor minus one is added on top, so pixel shifts stay
                        // within the enlarged image.
                        val scale = (if (wallpaperId == "bali") 1.012f else 1f) +
                            (max(overscan(size.width, 18f), overscan(size.height, 12f)) - 1f) * saverProgress
                        scaleX = scale
                        scaleY = scale
                        translationX = shift.x
                        translationY = shift.y
                    }
                    .then(
                        if (wallpaperId == "bali") {
                            Modifier.blur(2.dp, BlurredEdgeTreatment.Rectangle)
                        } else {
                            Modifier
                        }
                    ),
                contentScale = ContentScale.Crop
            )
        }
    }
}
