/*
 * Click handler that sets the shared block-target state to a BlockedPerson built from the post's
 * poster uid and name, replacing any earlier target.
 */
package com.zalrinia.app.ui.screens

import androidx.compose.runtime.MutableState
import com.zalrinia.app.data.BlockedPerson
import com.zalrinia.app.data.LostPost

internal class BlockPosterClick(
    private val post: LostPost,
    private val blockTarget: MutableState<BlockedPerson?>,
) : () -> Unit {
    override fun invoke() {
        blockTarget.value = BlockedPerson(post.posterUid, post.posterName)
    }
}
