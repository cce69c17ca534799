package com.zalrinia.app.ui.screens

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.zalrinia.app.data.Sighting
import com.zalrinia.app.location.LatLng
import com.zalrinia.app.util.Geo
import com.zalrinia.app.util.TimeText

// One sighting in a card: time and reporter, distance from the viewer, note, photo and actions.
@Composable
private fun SightingCard(s: Sighting, here: LatLng?, onBlock: (() -> Unit)? = null) {
    val ctx = LocalContext.current
    Card(Modifier.fillMaxWidth().padding(vertical = 4.dp)) {
        Column(Modifier.padding(12.dp)) {
            Text("${TimeText.ago(s.seenAt)} \u00b7 by ${s.reporterName}", fontWeight = FontWeight.SemiBold)
            // With no viewer location the distance line is left out, not shown as zero.
            if (here != null) {
                val d = Geo.formatDistance(
                    Geo.distanceKm(here.lat, here.lng, s.lat, s.lng)
                )
                Text("$d from you", color = Color.Gray, style = MaterialTheme.typography.bodySmall)
            }
            if (s.note.isNotBlank()) Text(s.note)
            // Blank or whitespace-only photo strings skip both the spacer and the image.
            if (s.photo.isNotBlank()) {
                Spacer(Modifier.height(6.dp))
                Base64Image(s.photo, Modifier.fillMaxWidth().height(180.dp).clip(RoundedCornerShape(8.dp)), false)
            }
            Row {
                // The geo URI repeats the coordinates as the q= query so a map app can drop a pin
                // there, not just centre the view.
                TextButton(onClick = {
                    val uri = Uri.parse("geo:${s.lat},${s.lng}?q=${s.lat},${s.lng}")
                    ctx.startActivity(Intent(Intent.ACTION_VIEW, uri))
                }) { Text("Navigate") }
                // The block action shows only when the caller passes a handler.
                if (onBlock != null) {
                    // With weight and fill = false the button takes at most the leftover width
                    // beside Navigate and is not stretched to fill it.
                    TextButton(onClick = onBlock, modifier = Modifier.weight(1f, fill = false)) { Text("Block reporter") }
                }
            }
        }
    }
}
