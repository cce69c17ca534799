package com.zalrinia.app.data

import com.zalrinia.app.util.Geo
import com.google.firebase.Timestamp
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.DocumentReference
import com.google.firebase.firestore.FieldPath
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.FirebaseFirestoreException
import com.google.firebase.firestore.Source
import kotlinx.coroutines.tasks.await
import java.text.DateFormat
import java.util.Date

/**
 * Reads and writes posts, their sightings and their reports in Firestore.
 */
class PostRepository {

    private val db = FirebaseFirestore.getInstance()
    private val posts = db.collection("posts")
    private val uid get() = FirebaseAuth.getInstance().currentUser?.uid
        ?: throw IllegalStateException("Not signed in")

    /**
     * Post a missing-person report. The full-size photo is stored in its own document
     * under the post, the thumbnail in the post itself.
     *
     * At most [MAX_POSTS_PER_WINDOW] posts are allowed per [WINDOW_MS]; the post, its photo
     * and the poster's counter are written in one batch.
     */
    @Throws(RateLimitedException::class, FirebaseFirestoreException::class)
    suspend fun createPost(
        kind: PostKind, name: String, description: String, lat: Double, lng: Double,
        lastSeenAt: Date, lastSeenPlace: String, contact: String,
        reportedToPolice: Boolean, policeReportNo: String,
        thumb: String, photo: String
    ): String {
        val userRef = db.collection("users").document(uid)
        val live = userRef.get().await().toObject(UserProfile::class.java)
            ?: throw IllegalStateException("No profile yet")

        val now = System.currentTimeMillis()
        val start = live.postWindowStart?.time
        // Posts only count against the limit while the current window is still open.
        val sameWindow = start != null && now - start <= WINDOW_MS
        if (sameWindow && live.postCount >= MAX_POSTS_PER_WINDOW) {
            val until = DateFormat.getTimeInstance(DateFormat.SHORT).format(Date(start!! + WINDOW_MS))
            throw RateLimitedException(
                "You've made 3 posts in the last 24 hours, the limit that keeps the app from being flooded. " +
                    "You can post again after $until."
            )
        }

        val ref = posts.document()
        val main = hashMapOf<String, Any?>(
            "kind" to kind.name,
            "name" to name.trim().take(60),
            "description" to description.trim().take(1500),
            "thumb" to thumb,
            "lat" to lat, "lng" to lng, "cell" to Geo.cellOf(lat, lng),
            "lastSeenAt" to Timestamp(lastSeenAt),
            "lastSeenPlace" to lastSeenPlace.trim().take(200),
            "contact" to contact.trim().take(200),
            "reportedToPolice" to reportedToPolice,
            "policeReportNo" to policeReportNo.trim().take(60),
            "posterUid" to userRef.id,
            "posterName" to live.displayName,
            "status" to "ACTIVE",
            "hidden" to false,
            "sightingsCount" to 0,
            "reportCount" to 0,
            "createdAt" to FieldValue.serverTimestamp(),
            "activeSince" to FieldValue.serverTimestamp(),
        )

        try {
            commitPost(ref, main, photo, live, userRef, newWindow = !sameWindow)
        } catch (e: FirebaseFirestoreException) {
            // When the rules reject the write, retry once with the opposite window choice;
            // any other error is passed on.
            if (e.code != FirebaseFirestoreException.Code.PERMISSION_DENIED) throw e
            commitPost(ref, main, photo, live, userRef, newWindow = sameWindow)
        }
        return ref.id
    }

    private suspend fun commitPost(
        ref: DocumentReference,
        main: Map<String, Any?>,
        photo: String,
        live: UserProfile,
        userRef: DocumentReference,
        newWindow: Boolean,
    ) {
        val batch = db.batch()
        batch.set(ref, main)
        batch.set(ref.collection("photo").document("full"), mapOf("data" to photo))
        batch.update(
            userRef,
            if (newWindow) {
                mapOf("postCount" to 1, "postWindowStart" to FieldValue.serverTimestamp(), "lastPostId" to ref.id)
            } else {
                mapOf("postCount" to live.postCount + 1, "lastPostId" to ref.id)
            }
        )
        batch.commit().await()
    }

    /**
     * Active, visible posts within [radiusKm] of a point, most recently seen first.
     *
     * The query only narrows by grid cell, status and hidden flag (and optionally creation
     * time); expired posts and posts outside the exact radius are filtered out here.
     */
    suspend fun nearby(lat: Double, lng: Double, radiusKm: Double, since: Date? = null): List<NearbyPost> {
        var q = posts
            .whereIn("cell", Geo.cellsAround(lat, lng, radiusKm))
            .whereEqualTo("status", "ACTIVE")
            .whereEqualTo("hidden", false)
        if (since != null) q = q.whereGreaterThan("createdAt", Timestamp(since))
        val now = System.currentTimeMillis()
        return q.get().await()
            .toObjects(LostPost::class.java)
            .filter { !it.isExpired(now) }
            .map { NearbyPost(it, Geo.distanceKm(lat, lng, it.lat, it.lng)) }
            .filter { it.km <= radiusKm }
            .sortedByDescending { it.post.lastSeenAt?.time ?: 0L }
    }

    /** My own posts, whatever their status, newest first. */
    suspend fun mine(): List<LostPost> =
        posts.whereEqualTo("posterUid", uid).get().await()
            .toObjects(LostPost::class.java)
            .sortedByDescending { it.createdAt?.time ?: 0L }

    suspend fun get(id: String): LostPost? =
        posts.document(id).get().await().toObject(LostPost::class.java)

    /** A single post's full-size photo; null if it is missing or can't be read. */
    suspend fun photo(id: String): String? = runCatching {
        posts.document(id).collection("photo").document("full").get().await().getString("data")
    }.getOrNull()

    /**
     * Add a sighting.
     *
     * The sighting is stored as sightings/N, where N is the post's sightingsCount as read
     * from the server plus one; the same batch raises the counter. A failed commit is
     * retried with a fresh count, up to three attempts.
     */
    suspend fun addSighting(
        postId: String, lat: Double, lng: Double, note: String,
        photo: String, seenAt: Date, myName: String,
    ) {
        val ref = posts.document(postId)
        val data = mapOf(
            "reporterUid" to uid,
            "reporterName" to myName.take(60),
            "lat" to lat, "lng" to lng,
            "note" to note.trim().take(500),
            "photo" to photo,
            "seenAt" to Timestamp(seenAt),
            "createdAt" to FieldValue.serverTimestamp(),
        )
        var lastError: Exception? = null
        repeat(3) {
            val fresh = ref.get(Source.SERVER).await() // read the current count from the server, not the cache
            val n = (fresh.getLong("sightingsCount") ?: 0L) + 1
            val batch = db.batch()
            batch.set(ref.collection("sightings").document(n.toString()), data)
            batch.update(ref, "sightingsCount", n)
            try {
                batch.commit().await()
                return
            } catch (e: FirebaseFirestoreException) {
                lastError = e // the commit was rejected; try again with a fresh count
            }
        }
        throw lastError ?: IllegalStateException("Couldn't send the sighting")
    }

    /**
     * Sightings on a post, most recent first. The poster gets all of them,
     * everyone else only their own.
     */
    suspend fun sightings(post: LostPost): List<Sighting> {
        val col = posts.document(post.id).collection("sightings")
        val query = if (post.posterUid == uid) col else col.whereEqualTo("reporterUid", uid)
        return query.get().await().toObjects(Sighting::class.java)
            .sortedByDescending { it.seenAt?.time ?: 0L }
    }

    /** Sightings on a post by their document ids; at most the first 30 ids are used. */
    suspend fun sightingsByNumber(postId: String, ids: List<String>): List<Sighting> {
        if (ids.isEmpty()) return emptyList()
        return posts.document(postId).collection("sightings")
            .whereIn(FieldPath.documentId(), ids.take(30))
            .get().await()
            .toObjects(Sighting::class.java)
    }

    /** Report a post: stores my reason under the post and raises its report count. */
    suspend fun report(postId: String, reason: String) {
        val ref = posts.document(postId)
        val batch = db.batch()
        batch.set(
            ref.collection("reports").document(uid),
            mapOf("reason" to reason.take(300), "createdAt" to FieldValue.serverTimestamp()),
        )
        batch.update(ref, "reportCount", FieldValue.increment(1))
        batch.commit().await()
    }

    /** Whether I already reported this post; false if that can't be read. */
    suspend fun alreadyReported(postId: String): Boolean = runCatching {
        posts.document(postId).collection("reports").document(uid).get().await().exists()
    }.getOrDefault(false)

    /**
     * Mark the person found: deletes the post's sightings and full-size photo,
     * sets the status to FOUND and clears the thumbnail.
     */
    suspend fun markFound(post: LostPost) {
        val ref = posts.document(post.id)
        val sightings = ref.collection("sightings").get().await()
        val batch = db.batch()
        sightings.forEach { batch.delete(it.reference) }
        batch.delete(ref.collection("photo").document("full"))
        batch.update(ref, mapOf("status" to "FOUND", "thumb" to ""))
        batch.commit().await()
    }

    /** Renew a post by setting `activeSince` to the server time. */
    suspend fun keepUp(postId: String) {
        posts.document(postId).update("activeSince", FieldValue.serverTimestamp()).await()
    }

    /** Remove the report and everything under it. */
    suspend fun delete(post: LostPost) {
        val ref = posts.document(post.id)
        val batch = db.batch()
        ref.collection("sightings").get().await().forEach { batch.delete(it.reference) }
        batch.delete(ref.collection("photo").document("full"))
        batch.delete(ref)
        batch.commit().await()
    }

    companion object {
        const val MAX_POSTS_PER_WINDOW = 3
        const val WINDOW_MS = 86_400_000L
    }
}
