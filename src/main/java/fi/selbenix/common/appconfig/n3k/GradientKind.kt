/*
 * Gson maps the JSON string "linear" to the only constant, LINEAR.
 */
package fi.selbenix.common.appconfig.n3k

import com.google.gson.annotations.SerializedName

enum class GradientKind {
    @SerializedName("linear")
    LINEAR
}
