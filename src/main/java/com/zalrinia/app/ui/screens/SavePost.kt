/*
 * Turns the form's states into a saved post by encoding the photo twice, passing every field to
 * the repository, then opening the new post, with failures reported through errorState.
 */
package com.zalrinia.app.ui.screens

import android.graphics.Bitmap
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.navigation.NavHostController
import com.zalrinia.app.data.PostKind
import com.zalrinia.app.data.PostRepository
import com.zalrinia.app.location.LatLng
import com.zalrinia.app.util.Photos
import java.util.Date
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Builds the two photo versions off the UI thread, then hands everything to
// the repository.
internal suspend fun savePost(
    repo: PostRepository,
    kind: PostKind,
    navController: NavHostController,
    photoState: MutableState<Bitmap?>,
    nameState: MutableState<String>,
    descriptionState: MutableState<String>,
    spotState: MutableState<LatLng?>,
    whenMinutesState: MutableIntState,
    placeState: MutableState<String>,
    contactState: MutableState<String>,
    policeDoneState: MutableState<Boolean>,
    policeNoState: MutableState<String>,
    errorState: MutableState<String?>,
    savingState: MutableState<Boolean>,
) {
    try {
        // Encode both photo versions off the UI thread
        val (thumb, full) = withContext(Dispatchers.Default) {
            // photoState must be set here, or !! throws and the catch reports it.
            Photos.toBase64(photoState.value!!, 240, 40_000) to
                Photos.toBase64(photoState.value!!, 1024, 400_000)
        }

        // spotState must already hold a lookup result, or !! throws. For the date, whenMinutes 30
        // gives now minus 1,800,000 ms. The police flag is forced false whenever kind.isPerson is
        // false.
        val id = repo.createPost(
            kind,
            nameState.value,
            descriptionState.value,
            spotState.value!!.lat,
            spotState.value!!.lng,
            // "about when" minutes ago
            Date(System.currentTimeMillis() - whenMinutesState.intValue * 60_000L),
            placeState.value,
            contactState.value,
            kind.isPerson && policeDoneState.value,
            policeNoState.value,
            thumb,
            full,
        )
        // popUpTo("home") drops back-stack entries above home, so Back from the post skips this
        // form.
        navController.navigate("post/$id") { popUpTo("home") }
    } catch (e: Exception) {
        errorState.value = e.message ?: "Couldn't post"
        // savingState is reset only on failure so the form can be retried; on success the screen
        // is left instead.
        savingState.value = false
    }
}
