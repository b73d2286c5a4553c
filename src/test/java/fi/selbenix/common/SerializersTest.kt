/*
 * Checks the SDK's custom serializers by decoding literal JSON through the shared
 * JsonSerialization.default instance. Where a round trip matters, it encodes a value and then
 * decodes it again. decode is a thin wrapper over decodeFromString, and fails asserts that a block
 * throws, whatever the exception type.
 */
package fi.selbenix.common

import java.net.URL
import java.util.Date
import java.util.UUID
import kotlinx.serialization.KSerializer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The SDK's JSON serializers, through its Json (JsonSerialization.default). */
@RunWith(RobolectricTestRunner::class)
class SerializersTest {
    private val json = JsonSerialization.default

    private fun <T> decode(serializer: KSerializer<T>, text: String) = json.decodeFromString(serializer, text)

    private fun fails(block: () -> Unit) = assertTrue(runCatching(block).isFailure)

    @Test
    fun datesParseInTheFirstFormatThatFitsAndWriteInTheFirst() {
        val dates = DateSerializer()
        // The explicit +02:00 offset is honoured: 02:00 at that offset is midnight UTC, which is
        // Date(0).
        assertEquals(Date(0), decode(dates, "\"1970-01-01T02:00:00+02:00\""))
        assertEquals(Date(1500), decode(dates, "\"1970-01-01T00:00:01.500Z\""))
        // A time with no offset is expected to decode as UTC, so one minute gives 60,000 ms.
        assertEquals(Date(60_000), decode(dates, "\"1970-01-01T00:01:00\""))
        fails { decode(dates, "\"yesterday\"") }
        // Whatever format the encoder writes has to be one that the decoder accepts.
        assertEquals(Date(0), decode(dates, json.encodeToString(dates, Date(0))))
    }

    @Test
    fun urlsAndUuids() {
        assertEquals(URL("https://example.test/a?b=1"), decode(UrlSerializer, "\"https://example.test/a?b=1\""))
        fails { decode(UrlSerializer, "\"not a url\"") }
        // The optional form turns an unparsable URL into null instead of failing, and encodes null
        // as JSON null.
        assertNull(decode(OptionalUrlSerializer, "\"not a url\""))
        assertEquals("null", json.encodeToString(OptionalUrlSerializer, null))
        val uuid = UUID.randomUUID()
        assertEquals(uuid, decode(UuidSerializer, json.encodeToString(UuidSerializer, uuid)))
        fails { decode(UuidSerializer, "\"1234\"") }
    }

    @Test
    fun lenientIntsTakeNumbersAndNumericText() {
        // 3.7 truncates toward zero to 3, and 2.9 below likewise gives 2.
        assertEquals(3, decode(LenientIntSerializer, "3.7"))
        assertEquals(12, decode(LenientIntSerializer, "\"12\""))
        val optional = OptionalLenientIntSerializer
        assertEquals(12, decode(optional, "\"12\""))
        assertEquals(2, decode(optional, "2.9"))
        // The optional form maps non-numeric text, null and booleans to null.
        assertNull(decode(optional, "\"abc\""))
        assertNull(decode(optional, "null"))
        assertNull(decode(optional, "true"))
    }

    @Test
    fun anyJsonBecomesPlainValues() {
        // Each number keeps the smallest type that fits: 1 stays an Int, 5,000,000,000 exceeds Int
        // and becomes a Long, and 0.1 is a Double. The null array entry and the null-valued key
        // "n" are missing from the expected result.
        assertEquals(mapOf("i" to 1, "l" to 5_000_000_000L, "d" to 0.1, "s" to "x", "b" to true, "a" to listOf(1, "y")),
            decode(AnySerializer, """{"i": 1, "l": 5000000000, "d": 0.1, "s": "x", "b": true, "a": [1, "y", null], "n": null}"""))
    }
}
