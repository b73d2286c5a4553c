package fi.selbenix.common.ui.tabbar

/** A tab's content told when its tab is shown or hidden. */
interface TabVisibility {
    fun onTabVisibilityChanged(isVisible: Boolean)
}

/** Whether the library (the tab bar's screen) is on screen; its screen sets it. */
object LibraryVisibilityTracker {
    @Volatile
    var libraryVisible = false

    fun isLibraryVisible() = libraryVisible
}
