/*
 * Font name and size that Gson reads from the "name" and "size" keys.
 */
package fi.selbenix.common.appconfig

import com.google.gson.annotations.SerializedName

data class FontConfig(
    @SerializedName("name")
    val name: String,
    @SerializedName("size")
    val size: Float
)
