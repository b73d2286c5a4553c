/*
 * Looks up a value by key, ignoring case; the first matching key wins, otherwise null.
 */
package fi.selbenix.common.utils

fun <T> Map<String, T>.getCaseInsensitive(key: String): T? {
    val fixedKey = entries
        .find { key.equals(it.key, ignoreCase = true) }
        ?.key
    return fixedKey?.let { this[it] }
}
