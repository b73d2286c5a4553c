/*
 * Merges a list of nullable maps into one map, and takes a list's leading items clamped to its
 * size.
 */
package fi.selbenix.common.extensions

fun <K, V> List<Map<K, V>?>.flatten(): Map<K, V> {
    val result = mutableMapOf<K, V>()
    for (item in this) {
        // Null entries are skipped; a later map overwrites earlier values for a duplicate key.
        if (item == null) continue
        result.putAll(item)
    }
    return result
}

fun <T> List<T>.prefix(toIndex: Int): List<T> {
    return if (toIndex < size) {
        subList(0, toIndex)
    } else {
        subList(0, size)
    }
}
