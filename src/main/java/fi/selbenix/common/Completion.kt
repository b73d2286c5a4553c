package fi.selbenix.common

/** Receives a token, or null when there is none. */
typealias Completion = (String?) -> Unit

/** Casts without a check of type arguments; null when the object is not of the erased type. */
@Suppress("UNCHECKED_CAST")
inline fun <reified T> Any.safeUncheckedCast(): T? = try { this as T } catch (e: ClassCastException) { null }
