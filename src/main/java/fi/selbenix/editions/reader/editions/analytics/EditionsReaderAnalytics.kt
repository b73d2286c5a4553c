/*
 * Forwards reader lifecycle and interaction events to an AnalyticsListener and tags each call with
 * the same issue details taken from the edition. didBeginReading and didEndReading bracket a
 * reading session. handleEvent translates each reader event in between. It resolves content page
 * indices against edition.pages to add the page title, kicker and analytics id, and it passes
 * gestures and orientations on as their description strings.
 */
package fi.selbenix.editions.reader.editions.analytics

import android.app.Activity
import fi.selbenix.common.Log
import fi.selbenix.editions.reader.AnalyticsListener
import fi.selbenix.editions.reader.editions.LegacyEdition

/** Maps the Editions Reader's events to the analytics events of [AnalyticsListener]. */
public class EditionsReaderAnalytics(
    private val activity: Activity,
    private val edition: LegacyEdition,
    private val analyticsListener: AnalyticsListener
) {
    /**
     * The getters read the edition at each access, so the listener receives the edition's values
     * at the time of the call.
     */
    private val analyticsInfo = object : AnalyticsListener.AnalyticsInfo {
        override val issueID: String
            get() = edition.id
        override val issueTitle: String
            get() = edition.title
        override val productName: String
            get() = edition.productName
        override val productTag: String
            get() = edition.productTag
    }

    /** Call when the reader first appears.*/
    fun didBeginReading() {
        analyticsListener.onDidStartReading(analyticsInfo)
    }

    /** Call when the reader is destroyed.*/
    fun didEndReading() {
        analyticsListener.onIssueReadingActivityDestroy(analyticsInfo)
    }

    internal fun handleEvent(event: EditionsReaderEvent) {
        // Each event is logged before dispatch, including events that lead to no analytics call.
        Log.info("Event: $event")
        when (event) {
            is EditionsReaderEvent.DidStartFillingCrossword -> {
                // contentPageIndex must lie within edition.pages, or the list lookup throws;
                // pageIndex is passed on unchanged alongside it.
                val page = edition.pages[event.contentPageIndex]
                analyticsListener.onDidStartFillingCrossword(
                    analyticsInfo,
                    event.pageIndex,
                    event.contentPageIndex,
                    page.title,
                    page.kicker,
                    page.analyticsId,
                    event.orientation.description,
                )
            }
            is EditionsReaderEvent.DidNavigateToPage -> {
                // A null contentPageIndex produces no analytics call. Otherwise the page is looked
                // up and reported with the edition's page count as the total and its id converted
                // to a string.
                event.contentPageIndex?.let { contentPageIndex ->
                    val page = edition.pages[contentPageIndex]
                    analyticsListener.onNavigatedToPage(
                        activity,
                        analyticsInfo,
                        event.pageIndex,
                        contentPageIndex,
                        edition.pages.size,
                        page.id.toString(),
                        page.title,
                        page.kicker,
                        page.analyticsId,
                        event.gesture.description,
                        event.orientation.description
                    )
                }
            }
            is EditionsReaderEvent.DidOpenTOCList -> {
                analyticsListener.onOpenedTOC(
                    analyticsInfo,
                    event.orientation.description
                )
            }
            is EditionsReaderEvent.DidCloseTOCList -> {
                analyticsListener.onClosedTOC(
                    analyticsInfo,
                    event.orientation.description
                )
            }
            is EditionsReaderEvent.DidOpenLink -> {
                // Reports the link's page id together with the URL in string form.
                analyticsListener.onLinkClicked(
                    analyticsInfo,
                    event.link.pageId,
                    event.link.url.toString()
                )
            }
            is EditionsReaderEvent.DidRotateToOrientation -> {
                analyticsListener.onRotated(
                    analyticsInfo,
                    event.orientation.description
                )
            }
            is EditionsReaderEvent.DidNavigateToGridView -> {
                analyticsListener.onNavigatedToThumbnailGrid(
                    analyticsInfo,
                    event.gesture.description,
                    event.orientation.description
                )
            }
            EditionsReaderEvent.HtmlOverlayEvent -> TODO()
            is EditionsReaderEvent.DidNavigateToSpread -> TODO()
            // Returning from the page grid view produces no analytics call.
            EditionsReaderEvent.DidNavigateFromPageGridView -> {}
        }
    }
}
