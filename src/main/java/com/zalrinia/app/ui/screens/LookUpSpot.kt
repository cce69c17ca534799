/*
 * Resolves the typed address text to coordinates and writes the outcome into caller-owned Compose
 * states for the screen to show.
 */
package com.zalrinia.app.ui.screens

import androidx.compose.runtime.MutableState
import com.zalrinia.app.location.LatLng
import com.zalrinia.app.location.LocationHelper

// Looks up what the user typed into coordinates and a plain-text spot line.
internal suspend fun lookUpSpot(
    location: LocationHelper,
    addressInputState: MutableState<String>,
    spotTextState: MutableState<String>,
    spotState: MutableState<LatLng?>,
    placeState: MutableState<String>,
) {
    val found = location.lookUp(addressInputState.value)
    // On a miss, spotState and placeState keep their earlier values and only the message changes.
    if (found == null) {
        spotTextState.value =
            "Couldn't find \"${addressInputState.value}\". Try adding the city."
    } else {
        spotState.value = found
        spotTextState.value = "At: ${addressInputState.value}"
        // placeState stores the raw typed text, not a formatted address.
        placeState.value = addressInputState.value
    }
}
