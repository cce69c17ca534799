package com.zalrinia.app.data

import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.tasks.await

/**
 * Blocked-people list, kept as one array on the user's own doc
 * `users/{uid}.blocked`. Writes [refresh] first and then use
 * arrayUnion/arrayRemove, so a stale local list never overwrites other
 * entries. The rules live in [BlockList]; this only moves them to
 * Firestore.
 *
 * [uids] reads only the in-memory list and never touches the network.
 */
object Blocks {

    private var loaded = false
    private var owner: String? = null

    private val _people = MutableStateFlow<List<BlockedPerson>>(emptyList())
    val people: StateFlow<List<BlockedPerson>> = _people.asStateFlow()

    private fun myUid(): String =
        FirebaseAuth.getInstance().currentUser?.uid ?: throw IllegalStateException("Not signed in")

    private fun myRef(uid: String) = FirebaseFirestore.getInstance().collection("users").document(uid)

    /** Fresh read of the signed-in user's list; resets it first when the
     *  user changed. */
    suspend fun refresh(): List<BlockedPerson> {
        val uid = myUid()
        // Dropping the old list first means the previous user's blocks are never shown to the new
        // one.
        if (owner != uid) { owner = uid; loaded = false; _people.value = emptyList() }
        val raw = myRef(uid).get().await().get("blocked") as? List<*>
        val fresh = BlockList.parse(raw)
        // The user may have switched, or clear() run, while the read was pending. The result is
        // then returned but never published under someone else's list.
        if (owner == uid) { _people.value = fresh; loaded = true }
        return fresh
    }

    /** Loads once per signed-in user. Failures are ignored: callers keep
     *  whatever was last loaded. */
    suspend fun ensureLoaded() {
        val uid = FirebaseAuth.getInstance().currentUser?.uid ?: return
        if (owner != uid || !loaded) runCatching { refresh() }
    }

    /** In-memory only, no reads. */
    fun uids(): Set<String> = BlockList.uids(_people.value)

    suspend fun block(uid: String, name: String) {
        val me = myUid()
        // If the read fails, the in-memory list is used instead, so the check still runs.
        val fresh = runCatching { refresh() }.getOrDefault(_people.value)
        BlockList.whyNot(me, uid, fresh)?.let { throw IllegalStateException(it) }
        val entry = BlockList.entry(uid, name)
        myRef(me).update("blocked", FieldValue.arrayUnion(entry)).await()
        // This uses the built entry's values rather than the arguments, so the local list matches
        // what was stored.
        if (owner == me) _people.value = fresh + BlockedPerson(entry.getValue("uid"), entry.getValue("name"))
    }

    /** Removes every entry for this uid. */
    suspend fun unblock(uid: String) {
        val me = myUid()
        // arrayRemove only drops stored elements equal to these maps, so they come from a fresh
        // read; if the read fails, the in-memory list is used instead.
        val victims = BlockList.entriesFor(uid, runCatching { refresh() }.getOrDefault(_people.value))
        if (victims.isNotEmpty()) {
            myRef(me).update("blocked", FieldValue.arrayRemove(*victims.toTypedArray())).await()
        }
        if (owner == me) _people.value = _people.value.filterNot { it.uid == uid }
    }

    /** Forgets the loaded list and its owner. */
    fun clear() {
        owner = null; loaded = false
        _people.value = emptyList()
    }
}
