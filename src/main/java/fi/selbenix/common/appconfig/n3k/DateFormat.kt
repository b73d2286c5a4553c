/*
 * Pairs a date pattern with a flag for localizing it.
 */
package fi.selbenix.common.appconfig.n3k

public data class DateFormat(val pattern: String, val localize: Boolean)
