/*
 * Lists the date formats that DateParser tries, in order; formats after the first count as
 * fallbacks when parseDate logs a match.
 */
package fi.selbenix.common.appconfig

import java.text.DateFormat

object DateFormats {

    fun formats(): List<DateFormat> = listOf(
        DateFormatFactory.booksJsonDateFormat(),
        DateFormatFactory.readingListDateFormat(),
        DateFormatFactory.millisecondsWithZDateFormat(),
        DateFormatFactory.readingListFallbackDateFormat()
    )

}
