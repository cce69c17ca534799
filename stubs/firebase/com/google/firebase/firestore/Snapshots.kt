// Stand-in for Cloud Firestore: document and query snapshots of the in-memory document store in stubs/,
// kept here because no registry here serves Firebase.
package com.google.firebase.firestore

import com.google.firebase.Timestamp
import java.lang.reflect.Modifier
import java.util.Date

/** A copy of one document as read; [exists] is false when there was no such document. */
open class DocumentSnapshot internal constructor(val reference: DocumentReference, private val fields: Map<String, Any?>?) {
    val id: String get() = reference.id

    open val data: Map<String, Any?>? get() = fields?.let(::deepCopy)

    fun exists(): Boolean = fields != null

    /** A dotted field ("a.b") reaches into maps; null when the field or the document is missing. */
    fun get(field: String): Any? = fields?.let { lookup(it, field) }?.takeUnless { it === Missing }?.let(::deepCopy)

    fun getString(field: String): String? = get(field)?.let { it as? String ?: throw mismatch(field, it, "String") }

    fun getLong(field: String): Long? = get(field)?.let { (it as? Number ?: throw mismatch(field, it, "Number")).toLong() }

    /** Null when the document doesn't exist. */
    open fun <T> toObject(valueType: Class<T>): T? = fields?.let { toObjectOf(valueType, it, reference) }

    override fun toString() = "DocumentSnapshot(${reference.path}, $fields)"

    private fun mismatch(field: String, value: Any, type: String) =
        RuntimeException("Field '$field' is not a $type but a ${value.javaClass.name}")
}

class QueryDocumentSnapshot internal constructor(reference: DocumentReference, fields: Map<String, Any?>) :
    DocumentSnapshot(reference, fields) {
    override val data: Map<String, Any?> get() = super.data!!
    override fun <T> toObject(valueType: Class<T>): T = super.toObject(valueType)!!
}

class QuerySnapshot internal constructor(val query: Query, private val docs: List<QueryDocumentSnapshot>) :
    Iterable<QueryDocumentSnapshot> {
    val documents: List<DocumentSnapshot> get() = docs
    val isEmpty: Boolean get() = docs.isEmpty()
    fun size(): Int = docs.size
    override fun iterator(): Iterator<QueryDocumentSnapshot> = docs.iterator()
    fun <T> toObjects(clazz: Class<T>): List<T> = docs.map { it.toObject(clazz) }
}

/**
 * Builds a [T] with its no-argument constructor and sets each declared field (superclasses too) whose
 * name is a key of [data], converting Timestamp to Date and numbers to the field's number type. The
 * field marked [DocumentId] gets the id (or the reference). Keys without a field are ignored, and a
 * null value leaves the constructor's default in place, so a Kotlin non-null field never gets null.
 */
internal fun <T> toObjectOf(type: Class<T>, data: Map<String, Any?>, ref: DocumentReference): T {
    val obj = type.getDeclaredConstructor().apply { isAccessible = true }.newInstance()
    var c: Class<*>? = type
    while (c != null && c != Any::class.java) {
        for (f in c.declaredFields) {
            if (Modifier.isStatic(f.modifiers) || f.isSynthetic) continue
            val value = data[f.name]
            when {
                f.isAnnotationPresent(DocumentId::class.java) ->
                    f.apply { isAccessible = true }.set(obj, if (f.type == DocumentReference::class.java) ref else ref.id)
                value != null -> f.apply { isAccessible = true }.set(obj, convert(value, f.type, "${type.simpleName}.${f.name}"))
            }
        }
        c = c.superclass
    }
    return obj
}

private fun convert(v: Any, type: Class<*>, where: String): Any = when (type) {
    String::class.java -> v as? String
    Int::class.javaPrimitiveType, Int::class.javaObjectType -> (v as? Number)?.toInt()
    Long::class.javaPrimitiveType, Long::class.javaObjectType -> (v as? Number)?.toLong()
    Double::class.javaPrimitiveType, Double::class.javaObjectType -> (v as? Number)?.toDouble()
    Float::class.javaPrimitiveType, Float::class.javaObjectType -> (v as? Number)?.toFloat()
    Boolean::class.javaPrimitiveType, Boolean::class.javaObjectType -> v as? Boolean
    Date::class.java -> (v as? Timestamp)?.toDate()
    else -> v.takeIf { type.isInstance(it) }
} ?: throw RuntimeException("Could not deserialize object. Can't convert a ${v.javaClass.name} to ${type.name} ($where)")
