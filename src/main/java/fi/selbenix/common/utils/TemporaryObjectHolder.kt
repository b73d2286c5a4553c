/*
 * Keeps objects in a shared map keyed by string so they can be handed off once. save skips null
 * values, and consume removes the entry before casting it.
 */
package fi.selbenix.common.utils

import fi.selbenix.common.safeUncheckedCast

object TemporaryObjectHolder {
    @PublishedApi internal val objects = mutableMapOf<String, Any>()

    fun save(key: String, obj: Any?) {
        obj?.let {
            objects[key] = it
        }
    }

    inline fun <reified T> consume(key: String): T? {
        val result = objects.remove(key)

        return result?.safeUncheckedCast<T>()
    }

    fun hasValue(key: String) = objects[key] != null
}
