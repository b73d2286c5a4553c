package fi.selbenix.common.privacypolicy

import android.view.View

import androidx.fragment.app.FragmentManager

/**
 * Lets gatekeepers show and remove their views without holding an activity themselves.
 */
interface CmpPresentationHelper {
    /**
     * Used by gatekeepers to show the gatekeeper views to the user
     */
    fun showView(view: View)

    /**
     * Used by gatekeepers to hide the gatekeeper views when consent has been given
     */
    fun removeView(view: View)

    /**
     * Used by gatekeepers typically to provide `SupportFragmentManager` when needed.
     */
    val fragmentManager: FragmentManager?
}
