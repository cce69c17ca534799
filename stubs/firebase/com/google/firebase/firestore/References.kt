// Stand-in for Cloud Firestore: references and queries over the in-memory document store in stubs/,
// kept here because no registry here serves Firebase.
package com.google.firebase.firestore

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import kotlin.random.Random

/**
 * Documents of one collection ([parentPath]) or of every collection named [groupId], narrowed by
 * [filters], which see each document's path and fields. Results come in document-path order.
 */
open class Query internal constructor(
    internal val firestore: FirebaseFirestore,
    private val parentPath: String?,
    private val groupId: String?,
    private val filters: List<(String, Map<String, Any?>) -> Boolean> = emptyList(),
    private val disjunctions: Int = 1,
) {
    /** Numbers compare by value (3 equals 3L and 3.0); a missing field never matches, not even null. */
    fun whereEqualTo(field: String, value: Any?): Query {
        val v = normalize(value)
        return where { _, data -> lookup(data, field).let { it !== Missing && same(it, v) } }
    }

    /** Only values of the same kind compare (numbers, Timestamps, strings, booleans); others never match. */
    fun whereGreaterThan(field: String, value: Any): Query {
        val v = normalize(value)
        return where { _, data -> (order(lookup(data, field), v) ?: 0) > 0 }
    }

    fun whereIn(field: String, values: List<Any?>): Query {
        val vs = inValues(values)
        return where(vs.size) { _, data -> lookup(data, field).let { x -> x !== Missing && vs.any { same(x, it) } } }
    }

    /** With [FieldPath.documentId], each value is a document id, a full document path or a DocumentReference. */
    fun whereIn(fieldPath: FieldPath, values: List<Any?>): Query {
        val ids = inValues(values).map { if (it is DocumentReference) it.path else it.toString() }
        return where(ids.size) { path, _ -> ids.any { it == path || it == path.substringAfterLast('/') } }
    }

    fun get(): Task<QuerySnapshot> {
        val hits = synchronized(firestore.lock) {
            firestore.docs.entries
                .filter { (path, data) -> inScope(path) && filters.all { it(path, data) } }
                .map { (path, data) -> QueryDocumentSnapshot(DocumentReference(firestore, path), deepCopy(data)) }
        }
        return Tasks.forResult(QuerySnapshot(this, hits))
    }

    private fun inScope(path: String): Boolean {
        val parent = path.substringBeforeLast('/')
        return if (parentPath != null) parent == parentPath else parent.substringAfterLast('/') == groupId
    }

    /** Like Firestore, a query may hold at most 30 disjunctions (the product of its 'in' list sizes). */
    private fun where(terms: Int = 1, test: (String, Map<String, Any?>) -> Boolean): Query {
        require(disjunctions * terms <= 30) { "A query may have at most 30 disjunctions ('in' values)." }
        return Query(firestore, parentPath, groupId, filters + test, disjunctions * terms)
    }

    private fun inValues(values: List<Any?>): List<Any?> {
        require(values.isNotEmpty()) { "A non-empty array is required for 'in' filters." }
        require(values.size <= 30) { "'in' filters support a maximum of 30 elements in the value array." }
        return values.map(::normalize)
    }
}

class CollectionReference internal constructor(firestore: FirebaseFirestore, val path: String) :
    Query(firestore, path, null) {

    val id: String get() = path.substringAfterLast('/')

    /** A new document with a random 20-character id. */
    fun document(): DocumentReference = document(String(CharArray(20) { ID_CHARS[Random.nextInt(ID_CHARS.length)] }))

    fun document(documentPath: String): DocumentReference =
        DocumentReference(firestore, checkPath("$path/$documentPath", collection = false))

    private companion object {
        const val ID_CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789"
    }
}

class DocumentReference internal constructor(private val firestore: FirebaseFirestore, val path: String) {
    val id: String get() = path.substringAfterLast('/')

    fun collection(collectionPath: String): CollectionReference =
        CollectionReference(firestore, checkPath("$path/$collectionPath", collection = true))

    fun get(): Task<DocumentSnapshot> = Tasks.forResult(DocumentSnapshot(this, firestore.read(path)))

    fun get(source: Source): Task<DocumentSnapshot> = get()

    /** Replaces the whole document with [data], which must be a Map. */
    fun set(data: Any): Task<Void> = firestore.commit(listOf(Write.set(this, data)))

    /** Fails with NOT_FOUND when the document doesn't exist. A dotted field ("a.b") reaches into maps. */
    fun update(field: String, value: Any?): Task<Void> = update(mapOf(field to value))

    fun update(data: Map<String, Any?>): Task<Void> = firestore.commit(listOf(Write.update(this, data)))

    /** Deletes this document only, never its subcollections; deleting a missing document succeeds. */
    fun delete(): Task<Void> = firestore.commit(listOf(Write.delete(this)))

    override fun equals(other: Any?) = other is DocumentReference && other.path == path
    override fun hashCode() = path.hashCode()
    override fun toString() = "DocumentReference($path)"
}
