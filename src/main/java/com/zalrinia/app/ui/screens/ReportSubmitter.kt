/*
 * Sends a report on a post and routes the outcome into UI state: success only calls onDone(true)
 * and leaves sending as it is, while any exception becomes an error message and clears sending.
 */
package com.zalrinia.app.ui.screens

import androidx.compose.runtime.MutableState

import com.zalrinia.app.data.LostPost
import com.zalrinia.app.data.PostRepository

/** Builds the "Reason: details" line, posts the report and reports success through [onDone]. */
internal class ReportSubmitter(
    private val repo: PostRepository,
    private val post: LostPost,
    private val onDone: (Boolean) -> Unit,
    private val reason: MutableState<String?>,
    private val details: MutableState<String>,
    private val error: MutableState<String?>,
    private val sending: MutableState<Boolean>,
) {
    suspend operator fun invoke() {
        try {
            // A null reason throws here and lands in the catch; blank details are dropped, so
            // "Spam" with "  fake " gives "Spam: fake", and with blank details just "Spam".
            val text = listOf(reason.value!!, details.value.trim())
                .filter { it.isNotBlank() }.joinToString(": ")
            repo.report(post.id, text)
            onDone(true)
        } catch (e: Exception) {
            error.value = "Couldn't send: ${e.message}"
            sending.value = false
        }
    }
}
