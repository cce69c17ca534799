package com.zalrinia.app.ui.screens

import androidx.compose.runtime.MutableState

// Closes the confirmation dialog without doing anything.
fun dismissConfirm(confirm: MutableState<String?>): () -> Unit = { confirm.value = null }
