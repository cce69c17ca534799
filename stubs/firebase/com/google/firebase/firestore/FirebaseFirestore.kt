// Stand-in for Cloud Firestore: an in-memory document store kept in stubs/ because no registry here serves Firebase.
package com.google.firebase.firestore

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.FirebaseException
import com.google.firebase.Timestamp
import java.util.TreeMap

/**
 * The whole database is one map from a document's full path ("posts/abc/sightings/1") to its fields,
 * guarded by [lock]. Every call runs at once and returns an already completed Task. There are no
 * security rules, listeners, offline cache or server: [Source] is ignored.
 */
class FirebaseFirestore private constructor() {
    internal val lock = Any()
    internal val docs = TreeMap<String, MutableMap<String, Any?>>()

    fun collection(collectionPath: String): CollectionReference =
        CollectionReference(this, checkPath(collectionPath, collection = true))

    /** Every collection named [collectionId], at any depth. */
    fun collectionGroup(collectionId: String): Query {
        require(collectionId.isNotEmpty() && '/' !in collectionId) { "Invalid collectionId '$collectionId'." }
        return Query(this, null, collectionId)
    }

    fun batch(): WriteBatch = WriteBatch(this)

    /**
     * Real Firestore clears its local cache here. This stand-in has no server behind the cache, so it
     * drops every stored document; tests call it to start from an empty database.
     */
    fun clearPersistence(): Task<Void> {
        synchronized(lock) { docs.clear() }
        return done()
    }

    internal fun read(path: String): Map<String, Any?>? = synchronized(lock) { docs[path]?.let(::deepCopy) }

    /** Applies [writes] in order, all or nothing; every server timestamp in them gets the same time. */
    internal fun commit(writes: List<Write>): Task<Void> {
        synchronized(lock) {
            val now = Timestamp.now()
            val staged = LinkedHashMap<String, MutableMap<String, Any?>?>()
            for (w in writes) {
                val old = if (w.path in staged) staged[w.path] else docs[w.path]
                staged[w.path] = when {
                    w.fields == null -> null
                    !w.update -> applyFields(LinkedHashMap(), w.fields, now, dotted = false)
                    old == null -> return failed(FirebaseFirestoreException("No document to update: ${w.path}", FirebaseFirestoreException.Code.NOT_FOUND))
                    else -> applyFields(deepCopy(old), w.fields, now, dotted = true)
                }
            }
            staged.forEach { (path, fields) -> if (fields == null) docs.remove(path) else docs[path] = fields }
        }
        return done()
    }

    /** Writes [fields] into [target]; with [dotted], a key "a.b" is the field b inside map a (update semantics). */
    private fun applyFields(target: MutableMap<String, Any?>, fields: Map<String, Any?>, now: Timestamp, dotted: Boolean): MutableMap<String, Any?> {
        for ((key, value) in fields) {
            val parts = if (dotted) key.split('.') else listOf(key)
            var map = target
            for (part in parts.dropLast(1)) {
                @Suppress("UNCHECKED_CAST")
                map = map[part] as? MutableMap<String, Any?> ?: LinkedHashMap<String, Any?>().also { map[part] = it }
            }
            map[parts.last()] = resolve(value, map[parts.last()], now)
        }
        return target
    }

    companion object {
        private val shared = FirebaseFirestore()

        @JvmStatic
        fun getInstance(): FirebaseFirestore = shared
    }
}

/** One pending write: [fields] null deletes; [update] merges into an existing document instead of replacing it. */
internal class Write(val path: String, val fields: Map<String, Any?>?, val update: Boolean) {
    companion object {
        fun set(ref: DocumentReference, data: Any): Write {
            require(data is Map<*, *>) { "This stand-in only stores Maps, not ${data.javaClass.name}." }
            return Write(ref.path, normalizeFields(data), update = false)
        }

        fun update(ref: DocumentReference, data: Map<String, Any?>): Write {
            require(data.isNotEmpty() && data.keys.none { it.isEmpty() || it.split('.').any(String::isEmpty) }) { "Invalid field paths: ${data.keys}" }
            return Write(ref.path, normalizeFields(data), update = true)
        }

        fun delete(ref: DocumentReference) = Write(ref.path, null, update = false)
    }
}

class WriteBatch internal constructor(private val firestore: FirebaseFirestore) {
    private val writes = ArrayList<Write>()
    private var committed = false

    fun set(documentRef: DocumentReference, data: Any): WriteBatch = add(Write.set(documentRef, data))

    fun update(documentRef: DocumentReference, field: String, value: Any?): WriteBatch =
        add(Write.update(documentRef, mapOf(field to value)))

    fun update(documentRef: DocumentReference, data: Map<String, Any?>): WriteBatch = add(Write.update(documentRef, data))

    fun delete(documentRef: DocumentReference): WriteBatch = add(Write.delete(documentRef))

    /** Fails with NOT_FOUND, writing nothing, when any update targets a missing document. */
    @Synchronized
    fun commit(): Task<Void> {
        check(!committed) { "A write batch can no longer be used after commit() has been called." }
        committed = true
        if (writes.size > 500) {
            return failed(FirebaseFirestoreException("A write batch can contain at most 500 writes.", FirebaseFirestoreException.Code.INVALID_ARGUMENT))
        }
        return firestore.commit(writes)
    }

    @Synchronized
    private fun add(write: Write): WriteBatch {
        check(!committed) { "A write batch can no longer be used after commit() has been called." }
        writes += write
        return this
    }
}

class FirebaseFirestoreException(message: String, val code: Code) : FirebaseException(message) {
    enum class Code {
        OK, CANCELLED, UNKNOWN, INVALID_ARGUMENT, DEADLINE_EXCEEDED, NOT_FOUND, ALREADY_EXISTS, PERMISSION_DENIED,
        RESOURCE_EXHAUSTED, FAILED_PRECONDITION, ABORTED, OUT_OF_RANGE, UNIMPLEMENTED, INTERNAL, UNAVAILABLE,
        DATA_LOSS, UNAUTHENTICATED,
    }
}

/** Where a read should come from; the stand-in has only one copy of the data and ignores it. */
enum class Source { DEFAULT, SERVER, CACHE }

/** Marks the field that [DocumentSnapshot.toObject] fills with the document's id. */
@Target(AnnotationTarget.FIELD, AnnotationTarget.FUNCTION)
@Retention(AnnotationRetention.RUNTIME)
annotation class DocumentId

class FieldPath private constructor() {
    companion object {
        private val DOCUMENT_ID = FieldPath()

        /** The document's id, for [Query.whereIn]. */
        @JvmStatic
        fun documentId(): FieldPath = DOCUMENT_ID
    }
}

internal fun done(): Task<Void> = Tasks.forResult(null)

internal fun <T> failed(e: Exception): Task<T> = Tasks.forException(e)

/** Checks that [path] has no empty segments and names a collection (odd segment count) or a document (even). */
internal fun checkPath(path: String, collection: Boolean): String {
    val segments = path.split('/')
    require(segments.none { it.isEmpty() } && (segments.size % 2 == 1) == collection) {
        "Invalid ${if (collection) "collection" else "document"} path '$path'."
    }
    return path
}
