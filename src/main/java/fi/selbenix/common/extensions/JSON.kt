/*
 * Helpers for org.json: reading a non-blank string, copying arrays and objects into Kotlin lists
 * and maps that keep only values of the wanted type, and mapping arrays through a transform whose
 * null results are dropped.
 */
package fi.selbenix.common.extensions

import org.json.JSONArray
import org.json.JSONObject

fun JSONObject.optStringOrNull(key: String): String? {
    val str: String? = this.optString(key)

    // An absent value and a blank value both come back as null.
    return if (str.isNullOrBlank()) {
        null
    } else {
        str
    }
}

inline fun <reified T> JSONArray.toList(): List<T> {
    val toRet = mutableListOf<T>()

    for (i in 0 until this.length()) {
        val ref = this[i]
        // The check works because T is reified; elements of any other type are silently dropped.
        if (ref is T) {
            toRet.add(ref)
        }
    }
    return toRet
}

inline fun <reified T> JSONObject.toMap(): Map<String, T> {
    val toRet = mutableMapOf<String, T>()
    val keys = this.keys()
    while (keys.hasNext()) {
        val key = keys.next()
        // The cast cannot fail after the reified is-check; entries of other types are skipped.
        this.opt(key).takeIf { it is T }?.let { value ->
            toRet[key] = value as T
        }
    }
    return toRet
}

/**
 * The transform does the filtering here, unlike toList.
 */
fun <T> JSONArray.mapNotNull(transform: (Any) -> T?): List<T> {
    val toRet = mutableListOf<T>()

    for (i in 0 until this.length()) {
        val element = this[i]
        val mapped = transform(element)
        if (mapped != null) {
            toRet.add(mapped)
        }
    }
    return toRet
}
