/*
 * Turns a wrapped value into JSON text for templates. Mustache lambdas pass through unchanged,
 * other objects go through Gson, and a null value gives null.
 */
package fi.selbenix.common.analytics.http

import com.google.gson.Gson
import com.samskivert.mustache.Mustache

class AnalyticsJsonWrapper(private val obj: Any?) {
    private val gson = Gson()

    override fun toString(): String {
        return toJson(obj).toString()
    }

    private fun toJson(value: Any?): Any? {
        if (value == null) {
            return null
        }

        return when {
            value is Mustache.Lambda -> value
            value is String -> {
                val json = gson.toJson(value)
                // Strings are JSON-escaped but the outer quotes are removed, so a"b becomes a\"b
                // and can sit inside an already quoted template slot.
                json.removeSuffix("\"").removePrefix("\"")
            }
            value::class.java.isPrimitive -> value
            else -> gson.toJson(value)
        }
    }
}
