/*
 * Holds one colour for the dark theme and one for the light theme, and picks between them from a
 * Context. It is passed through a Parcel as two ints, dark first and then light.
 */
package fi.selbenix.common.appconfig

import android.content.Context
import android.graphics.Color
import android.os.Parcel
import android.os.Parcelable
import fi.selbenix.common.R
import fi.selbenix.common.utils.isDarkModeEnabled

data class ColorGroup(val dark: Int, val light: Int) : Parcelable {

    constructor(color: Int) : this(color, color)

    fun colorForCurrentTheme(context: Context?): Int {
        if (context == null) {
            return light
        }

        // Dark is chosen only when the resource flag allows dark colours and the device is in dark
        // mode.
        return if (allowDarkColors(context) && isDarkModeEnabled(context)) dark else light
    }

    override fun describeContents() = 0

    /**
     * The write order must match createFromParcel, which reads dark first and then light.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) = with(dest) {
        writeInt(dark)
        writeInt(light)
    }


    companion object {

        @Suppress("unused")
        @JvmField
        val CREATOR: Parcelable.Creator<ColorGroup> = object : Parcelable.Creator<ColorGroup> {
            override fun createFromParcel(source: Parcel): ColorGroup = ColorGroup(source.readInt(), source.readInt())
            override fun newArray(size: Int): Array<ColorGroup?> = arrayOfNulls(size)
        }

        val defaultForeground = ColorGroup(dark = Color.WHITE, light = Color.BLACK)

        val defaultBackground = ColorGroup(dark = Color.BLACK, light = Color.WHITE)

        val transparent= ColorGroup(Color.TRANSPARENT)

        /**
         * Caches the resource flag after the first lookup, so later calls ignore the context they
         * are given.
         */
        private var allowDarkColors: Boolean? = null

        fun allowDarkColors(context: Context): Boolean {
            val allow = allowDarkColors ?: context.resources.getBoolean(R.bool.richie_allow_dark_mode)

            this.allowDarkColors = allow

            return allow
        }

    }
}
