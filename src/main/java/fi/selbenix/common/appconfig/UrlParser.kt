/*
 * Gson deserializer for URL fields. It yields null instead of failing when the string is blank or
 * cannot be parsed as a URL.
 */
package fi.selbenix.common.appconfig

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import fi.selbenix.common.Log
import fi.selbenix.common.extensions.ifNotNullOrBlank
import java.lang.reflect.Type
import java.net.URL

class UrlParser : JsonDeserializer<URL> {
    override fun deserialize(
        json: JsonElement?,
        typeOfT: Type?,
        context: JsonDeserializationContext?
    ): URL? {
        val urlString = json?.asString?.ifNotNullOrBlank() ?: return null
        // A malformed URL is logged and becomes null, so the rest of the parse carries on.
        return try {
            URL(urlString)
        } catch (e: Exception) {
            Log.error(e)
            null
        }
    }
}
