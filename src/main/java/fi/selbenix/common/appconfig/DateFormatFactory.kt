package fi.selbenix.common.appconfig

import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone

/** A new DateFormat on each call (they are not thread-safe). */
object DateFormatFactory {
    /** "2024-05-01T12:00:00+03:00" or "...Z". */
    fun booksJsonDateFormat(): DateFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX", Locale.US)

    /** "2024-05-01T12:00:00.123+03:00" or "...Z". */
    fun readingListDateFormat(): DateFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSXXX", Locale.US)

    /** "2024-05-01T12:00:00.123Z", in UTC. */
    fun millisecondsWithZDateFormat(): DateFormat = utc("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'")

    /** "2024-05-01T12:00:00", taken as UTC. */
    fun readingListFallbackDateFormat(): DateFormat = utc("yyyy-MM-dd'T'HH:mm:ss")

    private fun utc(pattern: String) = SimpleDateFormat(pattern, Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }
}
