/*
 * Keeps one hidden page fragment per tab inside a container and shows the page for the tab chosen
 * in either a bottom navigation bar or a top tab layout; exactly one of these must be given. The
 * constructor fills the bar from the tabs, attaches its listener, then creates or adopts the pages
 * and shows a first tab. A selection in the bar goes through selectTab to showTab, which pops the
 * page's stack back to its root when that tab is already current, and otherwise hides the previous
 * page and shows the new one in switchToTab. switchToTab then moves the bar to match the shown
 * tab. After onDestroyView clears the fragment manager, switching and page creation return early.
 */
package fi.selbenix.common.ui.tabbar

import android.app.Activity
import android.view.Menu
import android.view.MenuItem
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.navigation.NavigationBarView
import com.google.android.material.navigation.NavigationBarView.LABEL_VISIBILITY_LABELED
import com.google.android.material.navigation.NavigationBarView.LABEL_VISIBILITY_UNLABELED
import com.google.android.material.tabs.TabLayout
import fi.selbenix.common.Assertions

class TabBarController(
    private val activity: Activity,
    private var fragmentManager: FragmentManager?,
    private val bottomTabBar: @Suppress("DEPRECATION") BottomNavigationView?,
    private val topTabBar: TabLayout?,
    private val containerId: Int,
    private val tabs: List<ITab>,
    initialTab: ITab,
    private val tabSelectionListener: TabSelectionListener?,
    private val showLabels: Boolean,
) {

    /**
     * Set only in switchToTab, and only once a page for the tab has been found.
     */
    var currentTab: ITab? = null
        private set

    private var currentFragment: Fragment? = null
    /**
     * Page i belongs to tabs[i], because switchToTab looks pages up by tabs.indexOf; adopted pages
     * keep the fragment manager's order.
     */
    private var pages: List<Fragment>? = null

    private val onItemSelectedListener = object : NavigationBarView.OnItemSelectedListener {
        override fun onNavigationItemSelected(item: MenuItem): Boolean {
            // The result goes back to the bar, so an item id that matches no tab does not become
            // selected.
            return selectTab(item.itemId)
        }
    }

    private val onTopTabBarItemSelectedListener = object : TabLayout.OnTabSelectedListener {
        override fun onTabReselected(tab: TabLayout.Tab) {
            // Tapping the top tab that is already selected returns its stack to the root.
            popCurrentTabToRoot()
        }

        override fun onTabUnselected(tab: TabLayout.Tab) {
        }

        // The tag is the tab id set in init; a tag that is not an Int is ignored.
        override fun onTabSelected(tab: TabLayout.Tab) {
            (tab.tag as? Int)?.let { selectTab(it) }
        }
    }

    init {
        Assertions.assertMainThread()
        // Giving both bars or neither throws IllegalStateException.
        check((topTabBar != null) xor (bottomTabBar != null))

        if (bottomTabBar != null) {
            bottomTabBar.labelVisibilityMode = if (showLabels) LABEL_VISIBILITY_LABELED else LABEL_VISIBILITY_UNLABELED

            bottomTabBar.menu.clear()
            // The list index is the menu order, so items follow the tabs list; identifierInfo wins
            // over localInfo, and a tab with neither gets no item.
            tabs.forEachIndexed { memoryIndex, tab ->
                tab.identifierInfo?.let { identifierInfo ->
                    bottomTabBar.menu
                        .add(Menu.NONE, tab.id, memoryIndex, identifierInfo.titleId)
                        .setIcon(identifierInfo.iconId)
                }
                    ?: tab.localInfo?.let { bottomTabBar.menu.add(Menu.NONE, tab.id, memoryIndex, it.title).setIcon(it.icon) }
            }
            bottomTabBar.setOnItemSelectedListener(onItemSelectedListener)
        }

        if (topTabBar != null) {
            // Only tabs with identifierInfo get an entry in the top bar.
            tabs.forEach { tab ->
                tab.identifierInfo?.let { identifierInfo ->
                    topTabBar.addTab(topTabBar.newTab().setText(identifierInfo.titleId).setTag(tab.id))
                }
            }
            topTabBar.addOnTabSelectedListener(onTopTabBarItemSelectedListener)
        }

        // Runs after the listeners are attached, so syncing the bar to the first tab already goes
        // through them.
        configureTabs(tabs, initialTab)
    }

    interface TabSelectionListener {
        fun onTabSelected(
            activity: Activity,
            tab: ITab,
        )
    }

    fun isFragmentInTabs(fragment: Fragment): Boolean {
        return fragment.parentFragment == currentFragment
    }

    /**
     * Pushes onto the current page's child back stack; the cast throws if no TabFragment is
     * currently shown.
     */
    fun openFragment(fragment: Fragment) {
        (currentFragment as TabFragment).replaceFragment(fragment, true)
    }

    /**
     * After this, switchToTab and configureTabs return at once because fragmentManager is null.
     */
    fun onDestroyView() {
        currentFragment = null
        fragmentManager = null
        pages = null
    }

    /**
     * Re-shows the tab the bottom bar marks as selected; if that tab is already current, it is
     * popped to root instead. first throws when no tab has that id.
     */
    fun checkTabBarState() {
        val bottomTabBar = bottomTabBar ?: return
        showTab(tabs.first { it.id == bottomTabBar.selectedItemId })
    }

    fun popAllTabsToRoot() {
        pages?.forEach { fragment ->
            (fragment as? TabFragment)?.popToRoot()
        }
    }

    fun hasTab(tab: ITab): Boolean {
        return tabs.contains(tab)
    }

    /**
     * The listener is told only after the page is shown; an unknown id returns false and the
     * listener is not called.
     */
    private fun selectTab(tabId: Int): Boolean {
        val tab = tabs.firstOrNull { it.id == tabId }
        if (tab != null) {
            showTab(tab)
            tabSelectionListener?.onTabSelected(activity, tab)
            return true
        } else {
            return false
        }
    }

    private fun configureTabs(
        tabs: List<ITab>,
        initialTab: ITab,
    ) {
        val fragmentManager = fragmentManager ?: return
        // An empty manager means first creation, so one hidden page is built per tab; otherwise
        // the existing fragments are adopted and the first visible one becomes current.
        if (fragmentManager.fragments.isEmpty()) {
            pages = createTabs(tabs)
        } else {
            pages = fragmentManager.fragments
            if (currentFragment == null) {
                currentFragment = fragmentManager.fragments.firstOrNull { !it.isHidden }
            }
        }
        // The tab id of a restored page wins over initialTab; passing false forces a switch even
        // if the tab equals currentTab. first throws when no tab has that id.
        val tabId = (currentFragment as? TabFragment)?.tabId
        if (tabId != null) {
            showTab(tabs.first { it.id == tabId }, allowPopToRoot = false)
        } else {
            showTab(initialTab)
        }
    }

    private fun createTabs(tabs: List<ITab>): List<Fragment> {
        val fragmentManager = fragmentManager ?: return emptyList()
        // Each page is added and hidden in its own transaction, so all pages exist but none shows
        // until switchToTab.
        return tabs.map { tab -> TabFragment.create(tab.fragment(), tab) }.onEach { fragment ->
            fragmentManager.beginTransaction()
                .add(containerId, fragment)
                .hide(fragment)
                .commit()
        }
    }

    private fun showTab(
        tab: ITab,
        allowPopToRoot: Boolean = true,
    ) {
        val currentTab = this.currentTab
        // For example, tapping the tab already shown pops its stack; with allowPopToRoot false it
        // always switches.
        if (tab == currentTab && allowPopToRoot) {
            popCurrentTabToRoot()
        } else {
            switchToTab(tab)
        }
    }

    private fun popCurrentTabToRoot() {
        val currentFragment = this.currentFragment
        if (currentFragment is TabFragment) {
            currentFragment.popToRoot()
        }
    }

    fun switchToTab(tab: ITab) {
        val fragmentManager = fragmentManager ?: return
        val previousFragment = currentFragment
        // A tab not in the list gives -1, getOrNull then returns null, and nothing changes.
        val tabIndex = tabs.indexOf(tab)

        @Suppress("IfThenToSafeAccess")
        val tabFragment = if (pages != null) {
            pages!!.getOrNull(tabIndex)
        } else {
            null
        }

        if (tabFragment != null) {
            val transaction = fragmentManager.beginTransaction()
            if (previousFragment != null) {
                transaction.hide(previousFragment)
            }
            transaction.show(tabFragment).commit()
            currentFragment = tabFragment
            currentTab = tab

            // The new page is told it is visible before the old one is told it is hidden; the
            // inequality skips that notice when the same page is shown again.
            if (tabFragment is TabVisibility) {
                tabFragment.onTabVisibilityChanged(true)
            }
            if (previousFragment != null && previousFragment is TabVisibility && previousFragment != tabFragment) {
                previousFragment.onTabVisibilityChanged(false)
            }
            // currentTab is already updated here, so a listener fired by the bar reaches showTab
            // with the same tab and pops it to root instead of switching again.
            updateTabBarIfNeeded(tabIndex)
        }
    }

    private fun updateTabBarIfNeeded(tabIndex: Int) {
        topTabBar?.let { topTabBar ->
            if (topTabBar.selectedTabPosition != tabIndex) {
                topTabBar.getTabAt(tabIndex)?.select()
            }
        }

        bottomTabBar?.let { bottomTabBar ->
            val selectedBepId = tabs[tabIndex].id
            if (bottomTabBar.selectedItemId != selectedBepId) {
                // The listener is detached while the selection is set in code, so the change does
                // not run selectTab a second time.
                bottomTabBar.setOnItemSelectedListener(null)
                bottomTabBar.selectedItemId = selectedBepId
                bottomTabBar.setOnItemSelectedListener(onItemSelectedListener)
            }
        }
    }
}
