/*
 * Keeps three shared SimpleDateFormat instances and parses or formats timestamps with them. Each
 * method is synchronized on the object because SimpleDateFormat holds mutable parse state and is
 * not thread-safe.
 */
package fi.selbenix.common

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

object DateFormatProvider {
    /**
     * The pattern reads the zone offset from the string itself, so the result does not depend on
     * the device time zone.
     */
    private val timeZoneDateFormat: SimpleDateFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZZZZZ", Locale.US)
    /**
     * The trailing Z here is a quoted literal, so times are read as GMT and no offset in the input
     * is read.
     */
    private val gmtDateFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US).also {
        it.timeZone = TimeZone.getTimeZone("GMT")
    }
    private val timestampFormatRFC3339 = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US).also {
        it.timeZone = TimeZone.getTimeZone("UTC")
    }

    @Synchronized fun parseWithTimeZone(dateString: String?): Date? {
        if (dateString != null) {
            return timeZoneDateFormat.parse(dateString)
        }

        return null
    }

    /**
     * A blank string gives null without parsing, while a non-blank string that doesn't match
     * throws ParseException.
     */
    @Synchronized fun parseWithoutTimeZone(dateString: String): Date? =
        if (!dateString.isBlank()) {
            gmtDateFormat.parse(dateString)
        } else {
            null
        }

    @Synchronized fun parseRFC3339(dateString: String): Date =
        timestampFormatRFC3339.parse(dateString)

    /**
     * The output always has three millisecond digits and a literal Z, in UTC.
     */
    @Synchronized fun formatRFC3339(date: Date): String = timestampFormatRFC3339.format(date.time)
}
