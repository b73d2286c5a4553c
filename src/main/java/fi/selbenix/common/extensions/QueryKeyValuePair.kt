package fi.selbenix.common.extensions

/** One query parameter; a key without "=" has a null value. */
data class QueryKeyValuePair(val key: String, val value: String?)
