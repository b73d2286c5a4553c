/*
 * Normalises colour strings from config into the #-prefixed form that Color.parseColor accepts,
 * and can first read the string from a Gson object by key.
 */
@file:JvmName("ColorGroupKt")

package fi.selbenix.common.appconfig

import com.google.gson.JsonObject
import fi.selbenix.common.Log

fun getColorString(key: String, jsonObject: JsonObject): String {
    // If the key is missing, get returns null and reading asString throws.
    return getColorString(jsonObject.get(key).asString)
}

fun getColorString(colorString: String): String {
    return when(colorString.length) {
        SIX_CHARACTERS_STRING -> "#$colorString" // add # if missing
        // The input is read as RRGGBBAA, so "11223380" becomes "#80112233", which is the ARGB
        // order parseColor expects.
        EIGHT_CHARACTERS_STRING -> {
            // move the trailing alpha pair to the front
            val substring1 = colorString.subSequence(6, colorString.length)
            val substring2 = colorString.subSequence(0, 6)

            "#$substring1$substring2"
        }
        else -> {
            Log.warn("color not supported = $colorString")
            // Any other length, including a string that already starts with #, falls back to black
            // instead of failing.
            DEFAULT_COLOR
        }
    }
}

internal const val DARK_THEME_KEY = "dark"
internal const val LIGHT_THEME_KEY = "light"
private const val SIX_CHARACTERS_STRING = 6 // AABBCC
private const val EIGHT_CHARACTERS_STRING = 8 // AABBCCDD
private const val DEFAULT_COLOR = "#000000" // black
