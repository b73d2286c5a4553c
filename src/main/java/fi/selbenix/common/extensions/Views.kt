/*
 * Set or clear the tint of an ImageView's image or a TextView's compound drawables, from a color
 * int or a color resource id; null clears the tint.
 */
package fi.selbenix.common.extensions

import android.content.res.ColorStateList
import android.widget.ImageView
import android.widget.TextView
import androidx.annotation.ColorRes
import androidx.core.content.ContextCompat
import androidx.core.widget.TextViewCompat

fun ImageView.setTintColorFromInt(color: Int?) {
    if (color != null) {
        // valueOf gives the same color for every view state.
        imageTintList = ColorStateList.valueOf(color)
    } else {
        imageTintList = null
    }
}

fun ImageView.setTintColorFromResource(@ColorRes id: Int?) {
    if (id != null) {
        // The resource is resolved against the view's own context and its theme.
        imageTintList = ColorStateList.valueOf(ContextCompat.getColor(context, id))
    } else {
        imageTintList = null
    }
}

fun TextView.setDrawableTintColorFromInt(color: Int?) {
    if (color != null) {
        // TextViewCompat applies the tint list through the compat library rather than calling
        // TextView directly.
        TextViewCompat.setCompoundDrawableTintList(this, ColorStateList.valueOf(color))
    } else {
        TextViewCompat.setCompoundDrawableTintList(this, null)
    }
}
