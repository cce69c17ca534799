/*
 * Turns the typed address into coordinates. A failed lookup only rewrites the status text, so any
 * spot found earlier stays selected.
 */
package com.zalrinia.app.ui.screens

import androidx.compose.runtime.MutableState

import com.zalrinia.app.location.LatLng
import com.zalrinia.app.location.LocationHelper

/** Geocodes the typed address and updates the status line; sets [spot] only on success. */
internal class SpotLookup(
    private val location: LocationHelper,
    private val addressInput: MutableState<String>,
    private val spotText: MutableState<String>,
    private val spot: MutableState<LatLng?>,
) {
    suspend operator fun invoke() {
        val result = location.lookUp(addressInput.value)
        if (result == null) {
            // For example, a miss on "Elm St" shows: Couldn't find "Elm St". The old spot stays as
            // it was.
            spotText.value = "Couldn't find \"${addressInput.value}\"."
        } else {
            spot.value = result
            spotText.value = "At: ${addressInput.value}"
        }
    }
}
