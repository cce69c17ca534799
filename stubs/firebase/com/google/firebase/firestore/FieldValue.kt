// Stand-in for Cloud Firestore: write-time field transforms and the value rules of the in-memory document
// store in stubs/, kept here because no registry here serves Firebase.
package com.google.firebase.firestore

import com.google.firebase.Timestamp
import java.util.Date

/** A transform resolved at write time against the field's stored value ([old]; null when missing). */
abstract class FieldValue internal constructor() {
    internal abstract fun applyTo(old: Any?, now: Timestamp): Any?

    companion object {
        /** The commit's time. */
        @JvmStatic
        fun serverTimestamp(): FieldValue = transform { _, now -> now }

        /** Adds [l] to a stored number; a missing or non-number field counts as 0. */
        @JvmStatic
        fun increment(l: Long): FieldValue = transform { old, _ ->
            when (old) {
                is Long -> old + l
                is Double -> old + l
                else -> l
            }
        }

        @JvmStatic
        fun increment(d: Double): FieldValue = transform { old, _ -> if (old is Number) old.toDouble() + d else d }

        /** Appends each element not already in the stored array (compared by value, maps by content). */
        @JvmStatic
        fun arrayUnion(vararg elements: Any): FieldValue {
            val add = elements.map(::normalize)
            return transform { old, _ ->
                val list = ArrayList((old as? List<*>).orEmpty())
                add.forEach { e -> if (list.none { same(it, e) }) list += deepCopy(e) }
                list
            }
        }

        /** Removes every stored element equal to one of [elements]. */
        @JvmStatic
        fun arrayRemove(vararg elements: Any): FieldValue {
            val drop = elements.map(::normalize)
            return transform { old, _ -> (old as? List<*>).orEmpty().filterNot { e -> drop.any { same(it, e) } } }
        }

        private fun transform(f: (Any?, Timestamp) -> Any?): FieldValue = object : FieldValue() {
            override fun applyTo(old: Any?, now: Timestamp) = f(old, now)
        }
    }
}

/** What [lookup] returns for a field that isn't there (as opposed to one stored as null). */
internal object Missing

/** The value at a dotted field path, or [Missing]. */
internal fun lookup(data: Map<String, Any?>, field: String): Any? {
    var current: Any? = data
    for (part in field.split('.')) {
        val map = current as? Map<*, *> ?: return Missing
        if (!map.containsKey(part)) return Missing
        current = map[part]
    }
    return current
}

/** Converts a caller's value to what Firestore stores: Int to Long, Float to Double, Date to Timestamp, maps and lists copied. */
internal fun normalize(v: Any?): Any? = when (v) {
    null, is String, is Boolean, is Long, is Double, is Timestamp, is FieldValue, is DocumentReference -> v
    is Int, is Short, is Byte -> (v as Number).toLong()
    is Float -> v.toDouble()
    is Date -> Timestamp(v)
    is Map<*, *> -> normalizeFields(v)
    is Collection<*> -> v.mapTo(ArrayList(), ::normalize)
    is Array<*> -> v.mapTo(ArrayList(), ::normalize)
    else -> throw IllegalArgumentException("Unsupported field value: ${v.javaClass.name}")
}

internal fun normalizeFields(map: Map<*, *>): MutableMap<String, Any?> = LinkedHashMap<String, Any?>().apply {
    map.forEach { (k, v) -> put(k as? String ?: throw IllegalArgumentException("Map keys must be Strings: $k"), normalize(v)) }
}

/** Swaps each transform for its result; a nested map or list replaces what was there. */
internal fun resolve(v: Any?, old: Any?, now: Timestamp): Any? = when (v) {
    is FieldValue -> v.applyTo(old, now)
    is Map<*, *> -> v.entries.associateTo(LinkedHashMap<String, Any?>()) { (k, x) -> k as String to resolve(x, null, now) }
    is List<*> -> v.mapTo(ArrayList()) { resolve(it, null, now) }
    else -> v
}

/** Equality as Firestore sees it: numbers by value whatever their type, maps and lists by content. */
internal fun same(a: Any?, b: Any?): Boolean = when {
    a is Number && b is Number -> if (a.isIntegral() && b.isIntegral()) a.toLong() == b.toLong() else a.toDouble() == b.toDouble()
    a is Map<*, *> && b is Map<*, *> -> a.size == b.size && a.all { (k, v) -> b.containsKey(k) && same(v, b[k]) }
    a is List<*> && b is List<*> -> a.size == b.size && a.indices.all { same(a[it], b[it]) }
    else -> a == b
}

/** Order of two values of the same kind, or null when they don't compare. */
internal fun order(a: Any?, b: Any?): Int? = when {
    a is Number && b is Number -> if (a.isIntegral() && b.isIntegral()) a.toLong().compareTo(b.toLong()) else a.toDouble().compareTo(b.toDouble())
    a is Timestamp && b is Timestamp -> a.compareTo(b)
    a is String && b is String -> a.compareTo(b)
    a is Boolean && b is Boolean -> a.compareTo(b)
    else -> null
}

private fun Number.isIntegral() = this is Long || this is Int || this is Short || this is Byte

@Suppress("UNCHECKED_CAST")
internal fun <T> deepCopy(v: T): T = when (v) {
    is Map<*, *> -> v.entries.associateTo(LinkedHashMap<Any?, Any?>()) { (k, x) -> k to deepCopy(x) }
    is List<*> -> v.mapTo(ArrayList()) { deepCopy(it) }
    else -> v
} as T
