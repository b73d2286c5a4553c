package fi.selbenix.editions.reader.bookmarks

/**
 * The app's bookmark storage, as the readers use it. Page numbers are one-based; the callback
 * tells whether the change was made.
 */
interface BookmarksGateway {
    fun interface Completion {
        fun onComplete(success: Boolean)
    }

    fun isPageBookmarked(pageNumber: Int, issueId: String): Boolean

    fun addBookmark(pageNumber: Int, description: String, issueId: String, completion: Completion)

    fun removeBookmark(pageNumber: Int, issueId: String, completion: Completion)
}
