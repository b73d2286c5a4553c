package fi.selbenix.common.analytics.http

import com.google.gson.Gson

/**
 * The array counterpart of AnalyticsJsonWrapper: a template renders it as a JSON array, and a section over it
 * sees its elements wrapped as the context wraps values (maps keep their keys).
 */
class AnalyticsJsonWrapperArray(private val items: Iterable<*>) : Iterable<Any?> {
    @Suppress("UNCHECKED_CAST")
    override fun iterator(): Iterator<Any?> = items.map {
        if (it is Map<*, *>) JsonificatorContext(it as Map<String, Any>) else AnalyticsJsonWrapper(it)
    }.iterator()

    override fun toString(): String = Gson().toJson(items)
}
