package com.zalrinia.app.location

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.Geocoder
import android.location.Location
import android.location.LocationManager
import android.os.CancellationSignal
import androidx.core.content.ContextCompat
import androidx.core.location.LocationManagerCompat
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlin.coroutines.resume

/**
 * Where the phone is, and addresses to and from coordinates, through Android's LocationManager and
 * Geocoder. Every call gives null without the location permission, a fix or a match.
 */
class LocationHelper(private val context: Context) {
    private val manager = context.getSystemService(LocationManager::class.java)

    private fun permitted(): Boolean = listOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        .any { ContextCompat.checkSelfPermission(context, it) == PackageManager.PERMISSION_GRANTED }

    private fun Location.toLatLng() = LatLng(latitude, longitude)

    /** The newest fix any provider kept, however old. */
    fun lastKnown(): LatLng? = newest()?.toLatLng()

    private fun newest(): Location? {
        if (!permitted() || manager == null) return null
        return try {
            manager.getProviders(true).mapNotNull { manager.getLastKnownLocation(it) }.maxByOrNull { it.time }
        } catch (_: SecurityException) {
            null
        }
    }

    /** A fix from the last [FRESH_MS], or else a new one, waiting at most [FIX_TIMEOUT_MS]. */
    suspend fun current(): LatLng? {
        if (!permitted() || manager == null) return null
        val recent = newest()
        if (recent != null && System.currentTimeMillis() - recent.time < FRESH_MS) return recent.toLatLng()
        val provider = listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER)
            .firstOrNull { manager.isProviderEnabled(it) } ?: return recent?.toLatLng()
        val fix = withTimeoutOrNull(FIX_TIMEOUT_MS) {
            suspendCancellableCoroutine<Location?> { continuation ->
                val signal = CancellationSignal()
                continuation.invokeOnCancellation { signal.cancel() }
                try {
                    LocationManagerCompat.getCurrentLocation(manager, provider, signal, ContextCompat.getMainExecutor(context)) {
                        if (continuation.isActive) continuation.resume(it)
                    }
                } catch (_: SecurityException) {
                    continuation.resume(null)
                }
            }
        }
        return fix?.toLatLng() ?: recent?.toLatLng()
    }

    /** A short name for the place, such as its street and town. */
    @Suppress("DEPRECATION")
    suspend fun describe(p: LatLng): String? = withContext(Dispatchers.IO) {
        runCatching {
            if (!Geocoder.isPresent()) return@runCatching null
            val address = Geocoder(context).getFromLocation(p.lat, p.lng, 1)?.firstOrNull() ?: return@runCatching null
            listOfNotNull(address.thoroughfare, address.locality).joinToString(", ").ifBlank { address.getAddressLine(0) }
        }.getOrNull()
    }

    /** The coordinates of a typed address. */
    @Suppress("DEPRECATION")
    suspend fun lookUp(query: String): LatLng? = withContext(Dispatchers.IO) {
        runCatching {
            if (query.isBlank() || !Geocoder.isPresent()) return@runCatching null
            Geocoder(context).getFromLocationName(query.trim(), 1)?.firstOrNull()?.let { LatLng(it.latitude, it.longitude) }
        }.getOrNull()
    }

    private companion object {
        const val FRESH_MS = 120_000L
        const val FIX_TIMEOUT_MS = 15_000L
    }
}
