package com.zalrinia.app.ui.screens

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.navigation.NavHostController
import com.zalrinia.app.data.BlockedPerson
import com.zalrinia.app.data.NearbyPost
import com.zalrinia.app.tips.TipShelf
import com.google.accompanist.permissions.MultiplePermissionsState

/** The body of the scrolling post list: one card per nearby post, or an
 *  empty-state card when there are none, always followed by the support card.
 *  Your own posts get no report or block action. */

internal class HomeScreenLazyColumnContent(
    private val list: List<NearbyPost>?,
    private val areaHeight: Float,
    private val loading: MutableState<Boolean>,
    private val status: MutableState<String?>,
    private val hasLocation: Boolean,
    private val permissions: MultiplePermissionsState,
    private val myUid: String,
    private val navController: NavHostController,
    private val blockTarget: MutableState<BlockedPerson?>,
    private val tipShelf: State<TipShelf>,
    private val showTips: MutableState<Boolean>,
) : Function1<LazyListScope, Unit> {
    override fun invoke(lazyColumn: LazyListScope) {
        if (!list.isNullOrEmpty()) {
            // Post id is the item key, so a card keeps its remembered state when the list
            // reorders; ids must be unique here, as LazyColumn rejects duplicate keys.
            lazyColumn.items(
                count = list.size,
                key = { index -> list[index].post.id },
            ) { index ->
                val (lostPost, distance) = list[index]
                // Your own posts get null report and block actions, so the card offers neither; view
                // stays available for every post.
                val isMine = lostPost.posterUid == myUid
                PostCard(
                    post = lostPost,
                    distance = distance,
                    onReport = if (isMine) null else ReportPostClick(navController, lostPost),
                    onBlock = if (isMine) null else BlockPosterClick(lostPost, blockTarget),
                    onView = ViewPostClick(navController, lostPost),
                )
            }
        } else {
            // The one empty-state item; it gets the list, loading, status and permissions to
            // decide what to show.
            lazyColumn.item {
                HomeStatusItem(areaHeight, list, loading, status, hasLocation, permissions)
            }
        }

        // Fixed key keeps the support card's identity stable whether posts or the empty state come
        // before it.
        lazyColumn.item(key = "tip-jar-card") {
            // Reading the shelf inside this item keeps recomposition on tip changes limited to
            // this card.
            SupportCard(
                message = tipShelf.value.message,
                onLeaveTip = remember { ShowTipsClick(showTips) },
            )
        }

    }
}
