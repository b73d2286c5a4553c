/*
 * Forwards each call to the helper stored in presentationHelper; while it is null, showView and
 * removeView do nothing and fragmentManager returns null.
 */
package fi.selbenix.common.privacypolicy

import android.view.View

import androidx.fragment.app.FragmentManager

/**
 * This class is a helper that can store one CmpPresentationHelper instance.
 */
internal object CmpPresentationHelperHolder : CmpPresentationHelper {
    /**
     * Can be replaced at any time; later calls go to the new helper.
     */
    var presentationHelper: CmpPresentationHelper? = null

    override fun showView(view: View) {
        presentationHelper?.showView(view)
    }

    override fun removeView(view: View) {
        presentationHelper?.removeView(view)
    }

    override val fragmentManager: FragmentManager?
        get() = presentationHelper?.fragmentManager
}
