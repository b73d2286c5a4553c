/*
 * Returns the first successful parse in list order, or null if none succeeds. A parse exception
 * from one format is swallowed and the next format is tried.
 */
@file:JvmName("DateParserKt")

package fi.selbenix.common.appconfig

import fi.selbenix.common.Log
import java.text.DateFormat
import java.util.Date

fun parseDate(formats: List<DateFormat>, dateString: String): Date? {
    for ((i, f) in formats.withIndex()) {
        val date = runCatching { f.parse(dateString) }.getOrNull()
        if (date != null) {
            // Only matches after index 0 are logged.
            if (i > 0) {
                Log.warn { "Fallback formatter used! Formatter index: $i" }
            }
            return date
        }
    }

    return null
}
