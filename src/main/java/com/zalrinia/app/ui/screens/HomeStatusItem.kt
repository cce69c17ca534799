/*
 * Draws a status area for a list of nearby posts, showing exactly one of three states: a spinner
 * during the first load, a status message with an optional location-permission button, or a gray
 * notice that nothing is nearby. Loading and status come from shared mutable state, so writes to
 * them elsewhere recompose this item.
 */
package com.zalrinia.app.ui.screens

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.zalrinia.app.data.NearbyPost
import com.google.accompanist.permissions.MultiplePermissionsState

@Composable
fun HomeStatusItem(areaHeight: Float, list: List<NearbyPost>?, loading: MutableState<Boolean>, status: MutableState<String?>, hasLocation: Boolean, permissions: MultiplePermissionsState) {
    // The minimum height is 70% of areaHeight read as dp, so 600 gives 420.dp, which keeps the
    // centered content mid-area.
    Box(Modifier.fillMaxWidth().heightIn(min = (areaHeight * 0.7f).dp)) {
        // The spinner shows only while nothing has loaded yet (list is null); a reload over an
        // existing list with no status shows the empty notice.
        if (loading.value && list == null) CircularProgressIndicator(Modifier.align(Alignment.Center))
        else if (status.value != null) {
            Column(Modifier.align(Alignment.Center)) {
                Text(status.value!!, textAlign = TextAlign.Center)
                // The button appears only without location and requests every permission in the
                // given state.
                if (!hasLocation) TextButton({ permissions.launchMultiplePermissionRequest() }) {
                    Text("Allow location")
                }
            }
        }
        else Text("No one reported missing near you right now. You'll get a notification if someone is.", modifier = Modifier.align(Alignment.Center), color = Color.Gray, textAlign = TextAlign.Center)
    }
}
