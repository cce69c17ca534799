/*
 * Renders the tip-jar UI in Compose: a card inviting the user to tip, and a dialog listing tip
 * options to buy. The card only shows text from TipJar and passes its button click to the caller.
 * The dialog gets a model from Tips, collects its shelf as state, and redraws as the shelf moves
 * between loading, unavailable and ready. Opening the dialog clears any old message and calls open
 * on the model. A tap on an option runs model.buy in a coroutine tied to the dialog, and each way
 * of closing clears the message before calling onDismiss.
 */
package com.zalrinia.app.ui.screens

import android.app.Activity
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.runtime.collectAsState
import com.zalrinia.app.tips.TipJar
import com.zalrinia.app.tips.TipShelf
import com.zalrinia.app.tips.Tips
import kotlinx.coroutines.launch

/**
 * The "Support Find Them" card: title, body, an optional [message] and a
 * button that calls [onLeaveTip].
 */
@Composable
fun SupportCard(message: String?, onLeaveTip: () -> Unit) {
  Card(
      modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp),
  ) {
    Row(
        modifier = Modifier.padding(horizontal = 12.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
      // Weight 1 makes the text column take all width the button leaves, so the button keeps its
      // natural size at the right edge.
      Column(modifier = Modifier.weight(1f)) {
        Text(TipJar.CARD_TITLE, style = MaterialTheme.typography.titleSmall, fontWeight = FontWeight.Bold)
        Text(
            TipJar.CARD_TEXT,
            style = MaterialTheme.typography.bodySmall,
            color = Color.Gray,
        )
        // A null message adds no row, so the card stays at its two-line height.
        if (message != null) {
          Text(message, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.secondary)
        }
      }
      Spacer(Modifier.width(8.dp))
      OutlinedButton(onClick = onLeaveTip) { Text(TipJar.CARD_BUTTON) }
    }
  }
}

/**
 * Tip dialog rendered from the live shelf that [Tips] exposes; each tip option
 * starts a purchase, with an optional hint below it.
 */
@Composable
fun TipDialog(onDismiss: () -> Unit) {
  val ctx = LocalContext.current
  val scope = rememberCoroutineScope()
  // Remembered, so recompositions reuse the same model instead of calling Tips.model again.
  val model = remember { Tips.model(ctx) }
  // Each emission of the shelf flow triggers a recomposition with the new state, options and
  // message.
  val tipsState by model.shelf.collectAsState()

  // The Unit key runs this once when the dialog enters composition, not on recompositions;
  // clearing first keeps a message from an earlier opening from showing.
  LaunchedEffect(Unit) {
    model.clearMessage()
    model.open()
  }

  // The back/outside-tap handler and the Close button both use this, so the message is cleared
  // however the dialog closes.
  fun dismiss() {
    model.clearMessage()
    onDismiss()
  }

  AlertDialog(
      onDismissRequest = { dismiss() },
      confirmButton = {
        TextButton(onClick = { dismiss() }) { Text("Close") }
      },
      title = { Text(TipJar.CARD_TITLE) },
      text = {
        Column(
            verticalArrangement = Arrangement.Top,
            modifier = Modifier.verticalScroll(rememberScrollState()),
        ) {
          Text(
              "Tips are paid through Google Play and don't unlock anything.",
              style = MaterialTheme.typography.bodyMedium,
          )
          Spacer(Modifier.height(12.dp))

          when (tipsState.state) {
            TipShelf.State.LOADING ->
                Text("Getting prices from Google Play…", color = Color.Gray)

            TipShelf.State.UNAVAILABLE ->
                Text(TipJar.UNAVAILABLE, color = Color.Gray)

            // Each option becomes a full-width button with its label on the left and its price
            // pushed to the right by the label's weight.
            TipShelf.State.READY ->
                tipsState.options.forEach { tier ->
                  OutlinedButton(
                      onClick = {
                        val act = ctx as? Activity
                        scope.launch { model.buy(act, tier.productId) }
                      },
                      modifier = Modifier.fillMaxWidth(),
                  ) {
                    Text(tier.label, modifier = Modifier.weight(1f))
                    Text(tier.price, fontWeight = FontWeight.Bold)
                  }
                  // Only products that TipJar has a hint for get the small grey line beneath their
                  // button.
                  val hint = TipJar.hintFor(tier.productId)
                  if (hint != null) {
                    Text(
                        hint,
                        style = MaterialTheme.typography.bodySmall,
                        color = Color.Gray,
                        modifier = Modifier.padding(start = 4.dp, top = 0.dp, bottom = 6.dp),
                    )
                  }
                }
          }

          // Shown below whichever state branch is active, so a message appears even while loading
          // or unavailable.
          tipsState.message?.let { msg ->
            Spacer(Modifier.height(8.dp))
            Text(msg, color = MaterialTheme.colorScheme.secondary)
          }
        }
      },
  )
}
