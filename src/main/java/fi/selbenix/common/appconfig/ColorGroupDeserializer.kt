/*
 * Gson deserializer that builds a ColorGroup from either one colour string or an object with dark
 * and light keys. Each string is normalised by getColorString before Color.parseColor reads it.
 */
package fi.selbenix.common.appconfig

import android.graphics.Color
import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonParseException
import java.lang.reflect.Type

class ColorGroupDeserializer : JsonDeserializer<ColorGroup> {

    override fun deserialize(json: JsonElement?, typeOfT: Type?, context: JsonDeserializationContext?): ColorGroup {
        json ?: throw JsonParseException("Null json")

        val colorString: String?
        val dark: Int?
        val light: Int?

        when {
            // A plain string gives the same colour to both themes; for example, "FF0000" becomes
            // #FF0000 for dark and for light.
            json.isJsonPrimitive && json.asJsonPrimitive.isString -> {
                colorString = json.asString
                dark = Color.parseColor(getColorString(colorString!!))
                light = Color.parseColor(getColorString(colorString))
            }
            // Numbers and booleans are rejected here. Anything that is not a primitive is treated
            // as an object, so an array or null fails in asJsonObject.
            json.isJsonPrimitive -> throw JsonParseException("Color format not supported json")
            else -> {
                val jsonObject = json.asJsonObject
                dark =  Color.parseColor(getColorString(DARK_THEME_KEY, jsonObject))
                light =  Color.parseColor(getColorString(LIGHT_THEME_KEY, jsonObject))
            }
        }

        return ColorGroup(dark, light)
    }

}
