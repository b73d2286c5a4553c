package fi.selbenix.common.appconfig.n3k

import com.google.gson.annotations.SerializedName

/**
 * Represents a color with red, green, blue and alpha components.
 */
public data class Color(
    @SerializedName("r")
    val red: Double,
    @SerializedName("g")
    val green: Double,
    @SerializedName("b")
    val blue: Double,
    @SerializedName("a")
    val alpha: Double
) {

    /**
     * Components are taken as 0.0–1.0 floats. For example, r=1, g=0, b=0, a=1 gives opaque red.
     */
    public fun getAsColorInt(): Int {
        return android.graphics.Color.argb(alpha.toFloat(), red.toFloat(), green.toFloat(), blue.toFloat())
    }
}
