/*
 * Converts Date values to and from JSON strings for kotlinx.serialization, trying the DateFormats
 * list when reading and writing with its first entry.
 */
package fi.selbenix.common

import fi.selbenix.common.appconfig.DateFormats
import fi.selbenix.common.appconfig.parseDate
import java.util.Date
import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

class DateSerializer : KSerializer<Date> {
    private val formats = DateFormats.formats()

    override val descriptor: SerialDescriptor = PrimitiveSerialDescriptor("Date", PrimitiveKind.STRING)

    /**
     * Throws when no format matches, so a bad date fails the whole decode instead of becoming
     * null.
     */
    override fun deserialize(decoder: Decoder): Date {
        val string = decoder.decodeString()
        val date = parseDate(formats, string)

        if (date != null) {
            return date
        }

        throw Exception("Could not parse date string: $string")
    }

    override fun serialize(encoder: Encoder, value: Date) {
        // Only the first format is used for writing, so reordering DateFormats.formats() changes
        // the output.
        val formattedString = formats.first().format(value)
        encoder.encodeString(formattedString)
    }
}
