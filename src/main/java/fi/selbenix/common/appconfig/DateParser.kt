/*
 * Gson deserializer for Date that tries each format in turn through parseDate. It throws if the
 * element is null or if no format matches.
 */
package fi.selbenix.common.appconfig

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import java.lang.reflect.Type
import java.text.DateFormat
import java.util.Date

class DateParser(val formats: List<DateFormat> = DateFormats.formats()) : JsonDeserializer<Date> {

    override fun deserialize(json: JsonElement?, typeOfT: Type?, context: JsonDeserializationContext?): Date {
        val dateString = json?.asString ?: throw Exception("could not get date")

        // Locks on the list because DateFormat instances are not thread-safe and one parser can be
        // shared, as GsonProvider's single Gson does.
        return synchronized(formats) { parseDate(formats, dateString) } ?: throw Exception("Could not parse date string: $dateString")

    }

}
