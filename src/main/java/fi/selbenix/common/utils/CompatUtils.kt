@file:JvmName("CompatUtils")

package fi.selbenix.common.utils

import android.content.res.Resources
import android.graphics.drawable.Drawable

import androidx.annotation.DrawableRes
import androidx.core.content.res.ResourcesCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager

/**
 * A variant of [Fragment.getParentFragmentManager] that can handle cases where
 * [Fragment.isAdded] == false without throwing (unlike the vanilla version).
 */
val Fragment.compatFragmentManager: FragmentManager?
    get() {
        // parentFragmentManager throws IllegalStateException when the fragment is not added, so
        // this returns null instead.
        return if (isAdded) {
            parentFragmentManager
        } else {
            null
        }
    }

/**
 * Convenience method that uses a [ResourcesCompat] method to get a drawable resource.
 */
@JvmOverloads
fun Resources.getDrawableCompat(@DrawableRes resId: Int, theme: Resources.Theme? = null): Drawable? {
    return ResourcesCompat.getDrawable(this, resId, theme)
}
