/*
 * Turns the device's position into a City: on the main thread it checks the network provider, then
 * reuses a recent last-known fix or waits for one fresh update, all within 20 seconds. It then
 * reverse-geocodes on the IO dispatcher, and a geocoding failure still yields a City with the
 * coordinates.
 */
package com.ralnenia.smarthomepanel

import android.annotation.SuppressLint
import android.content.Context
import android.location.Geocoder
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Bundle
import android.os.Looper
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import java.util.Locale

/**
 * The lint check is suppressed, so nothing here verifies location permission before the
 * LocationManager calls.
 */
@SuppressLint("MissingPermission")
suspend fun locateCity(context: Context): City {
    val lm = context.getSystemService(LocationManager::class.java)
    // On timeout this throws and cancels the pending wait, which fires invokeOnCancellation below.
    val loc = withTimeout(20_000) {
        withContext(Dispatchers.Main) {
            if (!lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                throw IllegalStateException("Включите местоположение в настройках Android или выберите город вручную.")
            }
            // Reuse a network fix younger than 30 minutes
            val cached = lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER)
            // A fix 10 minutes old passes (600,000 < 1,800,000 ms) and is reused.
            if (cached != null && System.currentTimeMillis() - cached.time < 30 * 60 * 1000L) {
                cached
            } else {
                suspendCancellableCoroutine { cont ->
                    val listener = object : LocationListener {
                        override fun onLocationChanged(location: Location) {
                            // Unregistering on the first fix makes this a one-shot request, and
                            // isActive stops a second resume after cancellation.
                            lm.removeUpdates(this)
                            if (cont.isActive) cont.resume(location)
                        }

                        @Suppress("DEPRECATION")
                        override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) = Unit
                        override fun onProviderEnabled(provider: String) = Unit
                        override fun onProviderDisabled(provider: String) {
                            lm.removeUpdates(this)
                            if (cont.isActive) cont.resumeWithException(IllegalStateException("Местоположение выключено"))
                        }
                    }
                    // Removes the listener when the wait is cancelled, including by the 20-second
                    // timeout.
                    cont.invokeOnCancellation { lm.removeUpdates(listener) }
                    // Zero interval and distance ask for the first available fix.
                    lm.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0L, 0f, listener, Looper.getMainLooper())
                }
            }
        }
    }
    return withContext(Dispatchers.IO) {
        // Any geocoder exception becomes a null address instead of failing the call.
        val address = runCatching {
            Geocoder(context, Locale.forLanguageTag("ru"))
                .getFromLocation(loc.latitude, loc.longitude, 1)
                ?.firstOrNull()
        }.getOrNull()
        City(
            name = address?.locality ?: "Моё местоположение",
            region = listOfNotNull(address?.adminArea, address?.countryName).joinToString(", "),
            latitude = loc.latitude,
            longitude = loc.longitude
        )
    }
}
