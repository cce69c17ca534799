package com.zalrinia.app.ui.screens

import android.graphics.Bitmap
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.zalrinia.app.data.LostPost
import com.zalrinia.app.data.PostRepository
import com.zalrinia.app.location.LatLng
import com.zalrinia.app.location.LocationHelper
import kotlinx.coroutines.launch

@Composable
private fun SightingForm(
    post: LostPost,
    onDone: (sent: Boolean) -> Unit
) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val repo = remember { PostRepository() }
    val loc = remember { LocationHelper(ctx) }

    var spot by remember { mutableStateOf<LatLng?>(null) }
    var spotText by remember { mutableStateOf("Finding your location…") }
    var addressInput by remember { mutableStateOf("") }
    var note by remember { mutableStateOf("") }
    // 0 matches the "Right now" chip, so that chip starts selected.
    var minutesAgo by remember { mutableIntStateOf(0) } // 0 = just now
    var photo by remember { mutableStateOf<Bitmap?>(null) }
    var sending by remember { mutableStateOf(false) }
    var err by remember { mutableStateOf<String?>(null) }

    // A cancelled capture returns null, which keeps any earlier photo.
    val cameraLauncher = rememberLauncherForActivityResult(ActivityResultContracts.TakePicturePreview()) { bmp ->
        if (bmp != null) photo = bmp
    }

    // Get GPS location once when this screen opens.
    LaunchedEffect(Unit) {
        val p = loc.current()
        // With no GPS fix, spot stays null and Send stays disabled until a typed address is used.
        if (p == null) {
            spotText = "Couldn't get your location. Type where you saw them below."
        } else {
            spot = p
            val name = loc.describe(p)
            spotText = "Where you are now" + (if (name != null) " ($name)" else "")
        }
    }
    

    Column(
        Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(16.dp)
    ) {

    // Leaving through the title reports that nothing was sent.
    ScreenTitle("I saw ${post.name}", { onDone(false) })
    Text("Only ${post.posterName} (who posted) will see this.", color = Color.Gray)
    Spacer(Modifier.height(12.dp))

    Text("Where?", style = MaterialTheme.typography.titleMedium)
    Text(spotText, style = MaterialTheme.typography.bodySmall)
    // Location: use current location, or type an address.
    Row(verticalAlignment = Alignment.CenterVertically) {
        OutlinedTextField(
            value = addressInput,
            onValueChange = { addressInput = it },
            modifier = Modifier.weight(1f),
            label = { Text("Or type an address") },
            singleLine = true
        )
        // A successful lookup replaces both the shown text and the spot, overriding the GPS
        // location.
        TextButton(onClick = { scope.launch { lookUpAddress(loc, addressInput, { spotText = it }, { spot = it }) } },
            enabled = addressInput.isNotBlank()) {
            Text("Use")
        }
    }

    Spacer(Modifier.height(8.dp))
    Text("When?", style = MaterialTheme.typography.titleMedium)
    FlowRowChips(
        listOf("Right now" to 0, "10 min ago" to 10, "30 min ago" to 30, "1 hr ago" to 60, "3 hrs ago" to 180),
        minutesAgo,
        { minutesAgo = it }
    )
    Spacer(Modifier.height(8.dp))
    OutlinedTextField(
        value = note, onValueChange = { note = it.take(500) },
        modifier = Modifier.fillMaxWidth(),
        label = { Text("Anything else? (optional)") },
        minLines = 3,
    )
    Spacer(Modifier.height(8.dp))

    photo?.let {
        Image(
            bitmap = it.asImageBitmap(),
            contentDescription = null,
            modifier = Modifier.fillMaxWidth().height(180.dp),
            contentScale = ContentScale.Fit
        )
    }
    OutlinedButton(onClick = { cameraLauncher.launch(null) }) {
        Text(if (photo == null) "Add a photo (optional)" else "Retake photo")
    }

    if (err != null) Text(err!!, color = danger)

    Spacer(Modifier.height(12.dp))
    // Sending needs a location, and the sending flag blocks a second tap while a send is in
    // flight.
    Button(
        onClick = {
            sending = true
            scope.launch {
                // The photo is uploaded before the sighting is sent, and again on every retry,
                // because its URL is not kept between attempts.
                val photoUrl = photo?.let {
                    repo.uploadPhoto(it, "finds")
                }
                // The sighting carries whichever spot was set last, from GPS or a typed address;
                // the chosen chip's minutes (e.g. 30 for "30 min ago") go through effectiveMillis.
                repo.sendSighting(post, photoUrl, note, spot, effectiveMillis(minutesAgo))
                    .onSuccess { onDone(true) }
                    .onFailure { err = "Couldn't send. Try again." }
                // Reset after success and failure alike, so after a failure the button shows the
                // send label again and can be retried.
                sending = false
            }
        },
        modifier = Modifier.fillMaxWidth().height(52.dp),
        enabled = spot != null && !sending
    ) { Text(if (sending) "Sending…" else "Send to ${post.posterName}") }
}
}
