@file:JvmName("NetworkUtils")

package fi.selbenix.common.networking

import android.util.Base64
import fi.selbenix.common.extensions.QueryKeyValuePair

const val BASIC_AUTH_PREFIX = "Basic "

/**
 * The standard Base64 alphabet with no line breaks gives '+' and '/', as Basic auth expects.
 */
fun encodeBasicAuthorization(username: String, password: String) =
    BASIC_AUTH_PREFIX + Base64.encodeToString("$username:$password".toByteArray(Charsets.UTF_8), Base64.NO_WRAP)

/**
 * Names and values are joined without escaping; a null value emits the bare name, e.g. [a=1,
 * b=null] gives "a=1&b".
 */
fun queryStringFromQueryParams(queryParams: List<QueryKeyValuePair>): String {
    var result = ""

    for ((name, value) in queryParams) {
        result += (if (result.isNotEmpty()) "&" else "") + name

        value?.let {
            result += "=$it"
        }
    }

    return result
}
