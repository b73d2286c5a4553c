/*
 * Adds lookups on Gson trees that return null when a value is missing or of another kind, while
 * tryObjectWithName throws JsonParseException instead.
 */
package fi.selbenix.common

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParseException
import com.google.gson.JsonPrimitive

val JsonPrimitive.stringValueOrNull: String?
    get() {
        // Numbers and booleans give null, not their text form.
        return if (isString) this.asString else null
    }

val JsonElement.stringValueOrNull: String?
    get() {
        return (this as? JsonPrimitive)?.stringValueOrNull
    }

/**
 * Uses separate messages for a missing key and for a value that isn't an object, which includes a
 * JSON null member.
 */
fun JsonObject.tryObjectWithName(name: String): JsonObject {
    if (!this.has(name)) {
        throw JsonParseException("Expected to find object with name $name in $this")
    }
    val value = this[name]
    if (value !is JsonObject) {
        throw JsonParseException("Expected value with name $name in $this to be an object")
    }
    return value
}

private inline fun <reified T> JsonObject.valueWithName(name: String): T? =
    get(name) as? T

/**
 * Returns null both when the key is absent and when it holds any non-array value.
 */
fun JsonObject.arrayWithName(name: String): JsonArray? {
    val value = get(name)
    return if (value !is JsonArray) {
        null
    } else {
        value
    }
}

fun JsonObject.objectWithName(name: String): JsonObject? {
    val value = get(name)

    return if (value !is JsonObject) {
        null
    } else {
        value
    }
}
