/*
 * Builds the Json configuration: unknown keys are ignored, null properties are omitted on output,
 * enum names match in any case, and lenient parsing is on. The default instance is created on
 * first use.
 */
package fi.selbenix.common

import java.net.URI
import java.util.UUID
import kotlinx.serialization.json.Json
import kotlinx.serialization.modules.SerializersModule
import kotlinx.serialization.modules.SerializersModuleBuilder

object JsonSerialization {
    val default: Json by lazy { create() }

    fun create(serializersModuleBuilder: SerializersModuleBuilder.() -> Unit = {}): Json {
        return Json {
            ignoreUnknownKeys = true
            explicitNulls = false
            decodeEnumsCaseInsensitive = true
            isLenient = true
            serializersModule = SerializersModule {
                contextual(URI::class, UriSerializer)
                contextual(Guid::class, GuidSerializer)
                contextual(UUID::class, UuidSerializer)
                contextual(Any::class, AnySerializer)
                // Runs after the built-in contextual registrations, so callers can add their own
                // serializers to the same module.
                serializersModuleBuilder()
            }
        }
    }
}
