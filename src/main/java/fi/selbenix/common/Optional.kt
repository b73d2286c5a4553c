/*
 * Wraps a nullable value; hasValue is computed once at construction, and empty() holds null.
 */
package fi.selbenix.common

data class Optional<T>(val value: T?) {
    val hasValue: Boolean = value != null

    companion object {
        fun <T> empty(): Optional<T> = Optional(null)
    }
}
