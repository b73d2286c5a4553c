/*
 * Reports whether the key is present; a JSON null value still counts.
 */
@file:JvmName("JsonSerializationKt")

package fi.selbenix.common

import kotlinx.serialization.json.JsonObject

fun JsonObject.has(key: String): Boolean {
    return get(key) != null
}
