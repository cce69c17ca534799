package com.zalrinia.app.util

import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.floor
import kotlin.math.roundToInt
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * Distances and the grid of cells that posts are stored under, so that a nearby query can ask
 * Firestore for a handful of cells instead of the whole world.
 */
object Geo {
    /** A cell is [CELL_DEG] degrees of latitude by [CELL_DEG] degrees of longitude. */
    private const val CELL_DEG = 0.2
    private const val COLUMNS = 1800 // 360 / CELL_DEG
    private const val EARTH_KM = 6371.0088
    private const val KM_PER_DEG = 111.32

    private fun row(lat: Double) = floor((lat.coerceIn(-90.0, 89.999999) + 90.0) / CELL_DEG).toInt()
    private fun column(lng: Double) = Math.floorMod(floor((lng + 180.0) / CELL_DEG).toInt(), COLUMNS)

    fun cellOf(lat: Double, lng: Double): String = "${row(lat)}_${column(lng)}"

    /**
     * Every cell that a circle of [radiusKm] around the point touches. Firestore's whereIn takes at
     * most 30 values: at the home radius this is at most 2 rows of 10 columns.
     */
    fun cellsAround(lat: Double, lng: Double, radiusKm: Double): List<String> {
        val dLat = radiusKm / KM_PER_DEG
        // Near the poles a degree of longitude shrinks to nothing; the floor keeps the count bounded.
        val dLng = radiusKm / (KM_PER_DEG * maxOf(cos(Math.toRadians(lat)), 0.1))
        val firstColumn = floor((lng - dLng + 180.0) / CELL_DEG).toInt()
        val lastColumn = floor((lng + dLng + 180.0) / CELL_DEG).toInt()
        return (row(lat - dLat)..row(lat + dLat)).flatMap { r ->
            (firstColumn..lastColumn).map { c -> "${r}_${Math.floorMod(c, COLUMNS)}" }
        }.distinct()
    }

    /** Great-circle distance (haversine). */
    fun distanceKm(lat1: Double, lng1: Double, lat2: Double, lng2: Double): Double {
        val dLat = Math.toRadians(lat2 - lat1)
        val dLng = Math.toRadians(lng2 - lng1)
        val a = sin(dLat / 2) * sin(dLat / 2) +
            cos(Math.toRadians(lat1)) * cos(Math.toRadians(lat2)) * sin(dLng / 2) * sin(dLng / 2)
        return 2 * EARTH_KM * asin(sqrt(a.coerceIn(0.0, 1.0)))
    }

    /** "350 m", "2.4 km", "17 km". */
    fun formatDistance(km: Double): String = when {
        km < 1.0 -> "${((km * 1000) / 10).roundToInt() * 10} m"
        km < 10.0 -> "%.1f km".format(km)
        else -> "${km.roundToInt()} km"
    }

    fun mapsUrl(lat: Double, lng: Double): String =
        "https://www.openstreetmap.org/?mlat=$lat&mlon=$lng#map=16/$lat/$lng"
}
