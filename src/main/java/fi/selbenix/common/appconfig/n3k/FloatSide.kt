package fi.selbenix.common.appconfig.n3k

import com.google.gson.annotations.SerializedName

/**
 * Value stored as a single character
 */
enum class FloatSide {
    /**
     * JSON holds one letter, so renaming the constants does not change stored values.
     */
    @SerializedName("l") LEFT,
    @SerializedName("r") RIGHT
}
