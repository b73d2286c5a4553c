/*
 * Maps the four JSON alignment strings to a TextSide and to Android Layout justification mode and
 * alignment values.
 */
package fi.selbenix.common.appconfig.n3k

import android.text.Layout
import com.google.gson.annotations.SerializedName

enum class TextAlignment {
    @SerializedName("left")
    LEFT,

    @SerializedName("center")
    CENTER,

    @SerializedName("right")
    RIGHT,

    @SerializedName("justified")
    JUSTIFIED;

    val side: TextSide
        get() = when (this) {
            LEFT -> TextSide.LEFT
            CENTER -> TextSide.CENTER
            RIGHT -> TextSide.RIGHT
            // Justified text reports CENTER as its side, while its layout alignment stays
            // ALIGN_NORMAL.
            JUSTIFIED -> TextSide.CENTER
        }

    val justificationMode: Int
        get() = when (this) {
            JUSTIFIED -> Layout.JUSTIFICATION_MODE_INTER_WORD
            LEFT, CENTER, RIGHT -> Layout.JUSTIFICATION_MODE_NONE
        }

    val layoutAlignment: Layout.Alignment
        get() = when (this) {
            // ALIGN_NORMAL and ALIGN_OPPOSITE follow paragraph direction, so LEFT and RIGHT swap
            // sides in right-to-left text.
            LEFT -> Layout.Alignment.ALIGN_NORMAL
            CENTER -> Layout.Alignment.ALIGN_CENTER
            RIGHT -> Layout.Alignment.ALIGN_OPPOSITE
            JUSTIFIED -> Layout.Alignment.ALIGN_NORMAL
        }
}
