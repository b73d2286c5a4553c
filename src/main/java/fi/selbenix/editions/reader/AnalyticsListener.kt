/*
 * Callbacks the reader makes for analytics: page navigation, crossword start, grid, table of
 * contents, rotation, links, reading start and the reading activity's end. Each call carries the
 * issue's AnalyticsInfo, and several also pass the orientation as a string.
 */
package fi.selbenix.editions.reader

import android.app.Activity

/**
 * Reader events for the app's analytics. Indices are zero-based, page numbers one-based.
 */
interface AnalyticsListener {
    /** Which issue an event is about. */
    interface AnalyticsInfo {
        val issueID: String
        val issueTitle: String
        val productName: String
        val productTag: String?
    }

    /**
     * The only callback given an activity. PagesFragment passes the page's position among all
     * pages and among content pages, the issue's page count, and gestures such as swipe, open or
     * rotation.
     */
    fun onNavigatedToPage(
        activityToAttachTo: Activity, analyticsInfo: AnalyticsInfo, index: Int, contentPageIndex: Int, pageCount: Int,
        pageGuid: String?, articleTitle: String?, articleID: String?, pageAnalyticsID: String?,
        howItWasPerformed: String?, orientation: String?,
    )

    fun onDidStartFillingCrossword(
        analyticsInfo: AnalyticsInfo, index: Int, contentPageIndex: Int,
        articleTitle: String?, articleID: String?, pageAnalyticsID: String?, orientation: String?,
    )

    fun onNavigatedToThumbnailGrid(analyticsInfo: AnalyticsInfo, howItWasPerformed: String?, orientation: String?)

    fun onOpenedTOC(analyticsInfo: AnalyticsInfo, orientation: String?)

    fun onClosedTOC(analyticsInfo: AnalyticsInfo, orientation: String?)

    fun onRotated(analyticsInfo: AnalyticsInfo, orientation: String?)

    fun onIssueReadingActivityDestroy(analyticsInfo: AnalyticsInfo)

    fun onLinkClicked(analyticsInfo: AnalyticsInfo, pageGuid: String?, url: String?)

    fun onDidStartReading(analyticsInfo: AnalyticsInfo)
}
