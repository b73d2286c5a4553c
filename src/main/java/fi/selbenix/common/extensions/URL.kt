/*
 * URL helpers: splitting the raw query into key/value pairs, converting to an Android Uri, and
 * rebuilding the URL without its query.
 */
package fi.selbenix.common.extensions

import android.net.Uri
import fi.selbenix.common.Log
import java.net.URI
import java.net.URL

fun URL.queryParams(): List<QueryKeyValuePair> {
    val rawQuery = this.query
    if (rawQuery.isNullOrBlank()) {
        return emptyList()
    }

    val toRet: MutableList<QueryKeyValuePair> = mutableListOf()
    // Pairs keep query order, duplicate keys are kept, and nothing is percent-decoded.
    val parts = rawQuery.split("&")

    for (part in parts) {
        // There can only be two components!
        val components = part.split("=")
        if (components.size > 2) {
            Log.warn("Unsupported component size: ${components.size} ($part)")
            continue
        }

        val key = components[0]
        // For "a=1&b&c=2=3", a gets "1", b gets null, and "c=2=3" is logged and skipped.
        val value = if (components.size == 2) components[1] else null

        toRet.add(QueryKeyValuePair(key, value))
    }

    return toRet
}

fun URL.toAndroidUri(): Uri {
    return Uri.parse(this.toString())
}

fun URL.toStringWithoutQuery(): String {
    val uri = this.toURI()
    // Passing null as the query drops it while scheme, user info, host, port, path and fragment
    // are kept; toURI throws URISyntaxException for a URL that is not a valid URI.
    val modUri = URI(uri.scheme, uri.userInfo, uri.host, uri.port, uri.path, null, uri.fragment)

    return modUri.toString()
}
