/*
 * Font style whose JSON form, through Gson, is the lowercase name.
 */
package fi.selbenix.common.appconfig.n3k

import com.google.gson.annotations.SerializedName

enum class FontStyle {
    @SerializedName("normal") NORMAL,
    @SerializedName("italic") ITALIC
}
