/*
 * Wraps one tab's content fragment in a container with its own child back stack. create stores the
 * content and the tab id; onCreateView places the content as the root without a back stack entry,
 * and replaceFragment pushes later screens, keeping the first entry's id so that popToRoot can pop
 * back to the root. A back press goes first to visible nested TabFragments, then pops one entry.
 * Visibility changes are passed on to the first child fragment.
 */
package fi.selbenix.common.ui.tabbar

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentTransaction
import fi.selbenix.common.Assertions
import fi.selbenix.common.R

open class TabFragment : Fragment(), TabVisibility {

    /**
     * Back stack id of the first pushed screen; null means there is nothing to pop.
     */
    private var rootId: Int? = null
    var tabId: Int? = null
        private set
    /**
     * Held only in memory, not in the arguments, so a recreated instance has no content to add in
     * onCreateView.
     */
    private var fragment: Fragment? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // null only when there are no arguments at all.
        tabId = arguments?.getInt(ARGUMENT_TAB_ID)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View? {
        val view = inflater.inflate(R.layout.richie_tab_fragment, container, false)
        // Added without a back stack entry, so its commit returns a negative id and rootId stays
        // unset.
        fragment?.let { fragment ->
            replaceFragment(fragment, false)
        }
        return view
    }

    fun replaceFragment(
        fragment: Fragment,
        addToBackStack: Boolean,
    ) {
        Assertions.assertMainThread()
        val transaction = childFragmentManager.beginTransaction()
        transaction.replace(R.id.tab_fragment_container, fragment)

        if (addToBackStack) {
            transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
            transaction.addToBackStack(null)
        }

        // commit returns the back stack entry id only when addToBackStack was called; otherwise it
        // returns a negative value.
        val rootId = transaction.commit()

        if (this.rootId == null && rootId >= 0) {
            this.rootId = rootId
        }
    }

    fun popToRoot() {
        Assertions.assertMainThread()
        rootId?.let {
            // The inclusive pop removes the first pushed screen and everything above it, leaving
            // the root content; clearing rootId lets the next push record a new root.
            childFragmentManager.popBackStackImmediate(it, FragmentManager.POP_BACK_STACK_INCLUSIVE)
            rootId = null
        }
    }

    fun onBackPressed(): Boolean {
        // Nested TabFragments get the first chance to handle the back press.
        if (handleBackPressed(childFragmentManager)) {
            return true
        }

        // Pops only when this page is marked visible to the user and its child stack is not empty.
        if (userVisibleHint && childFragmentManager.backStackEntryCount > 0) {
            childFragmentManager.popBackStack()
            return true
        }

        return false
    }

    override fun onTabVisibilityChanged(isVisible: Boolean) {
        Assertions.assertMainThread()
        // If the child manager cannot be read, the held content fragment is used instead.
        val mainFragment: Fragment? = try {
            childFragmentManager.fragments.firstOrNull()
        } catch (e: Exception) {
            fragment
        }
        (mainFragment as? TabVisibility)?.onTabVisibilityChanged(isVisible)

        if (isVisible && mainFragment != null) {
            // onResume is called directly whenever the page becomes visible.
            mainFragment.onResume()
        }
    }

    override fun onDestroy() {
        fragment = null
        super.onDestroy()
    }

    companion object {
        private const val ARGUMENT_TAB_ID = "tab"

        fun create(
            fragment: Fragment,
            tab: ITab,
        ): TabFragment {
            return TabFragment()
                .also { it.fragment = fragment }
                .also {
                    it.arguments = Bundle().also {
                        it.putInt(ARGUMENT_TAB_ID, tab.id)
                    }
                }
        }

        fun handleBackPressed(fragmentManager: FragmentManager): Boolean {
            Assertions.assertMainThread()
            // Nothing is handled while the library is not visible, so the caller falls back to its
            // own handling.
            if (LibraryVisibilityTracker.isLibraryVisible()) {
                for (fragment in fragmentManager.fragments) {
                    // Stops at the first visible TabFragment that handles the press.
                    if (fragment?.isVisible == true && fragment is TabFragment) {
                        if (fragment.onBackPressed()) {
                            return true
                        }
                    }
                }
            }
            return false
        }
    }
}
