package com.zalrinia.app.ui.screens

import android.content.Context

import com.zalrinia.app.data.Sighting

/** Opens the sighting's location in the maps app. */
internal class OpenMapsAction(
    private val context: Context,
    private val sighting: Sighting,
) : () -> Unit {
    /**
     * Passes the sighting's stored coordinates with the fixed pin label "Seen here".
     */
    override fun invoke() = openMaps(context, sighting.lat, sighting.lng, "Seen here")
}
