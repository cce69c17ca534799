/*
 * Draws the sighting card's block-button label as one gray line, cut with an ellipsis when the
 * reporter's name is too long.
 */
package com.zalrinia.app.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow

import com.zalrinia.app.data.Sighting

/** "Block (reporter)" label of the text button on a sighting card. */
internal class SightingReporterLabel(private val sighting: Sighting) {
    @Composable
    operator fun invoke(scope: RowScope) {
        Text("Block ${sighting.reporterName}", color = Color.Gray,
            maxLines = 1, overflow = TextOverflow.Ellipsis)
    }
}
