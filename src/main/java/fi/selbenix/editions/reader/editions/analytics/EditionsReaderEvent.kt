/*
 * Models the reader's analytics events as a closed set of cases, so a `when` over
 * EditionsReaderEvent can handle each case without an else branch. Most cases carry the screen
 * orientation. The events for moving to a page, a spread or the grid view also record the gesture
 * that caused the move.
 */
package fi.selbenix.editions.reader.editions.analytics

import fi.selbenix.editions.reader.editions.EditionsLink

internal sealed class EditionsReaderEvent {

    internal data class DidRotateToOrientation(val orientation: EditionsReaderOrientation) : EditionsReaderEvent()

    /**
     * contentPageIndex may be null here, unlike in the spread and crossword events, so a page can
     * be reported without a content index.
     */
    internal data class DidNavigateToPage(
        val pageIndex: Int,
        val contentPageIndex: Int?,
        val gesture: EditionsReaderGesture,
        val orientation: EditionsReaderOrientation,
    ) : EditionsReaderEvent()

    /**
     * A spread is identified only by its left page.
     */
    internal data class DidNavigateToSpread(
        val leftPageIndex: Int,
        val leftContentPageIndex: Int,
        val gesture: EditionsReaderGesture,
        val orientation: EditionsReaderOrientation,
    ) : EditionsReaderEvent()

    internal data class DidStartFillingCrossword(
        val pageIndex: Int,
        val contentPageIndex: Int,
        val orientation: EditionsReaderOrientation,
    ) : EditionsReaderEvent()

    internal data class DidOpenTOCList(val orientation: EditionsReaderOrientation) : EditionsReaderEvent()

    internal data class DidCloseTOCList(val orientation: EditionsReaderOrientation) : EditionsReaderEvent()

    internal data class DidOpenLink(val link: EditionsLink) : EditionsReaderEvent()

    internal data object HtmlOverlayEvent : EditionsReaderEvent()

    internal data class DidNavigateToGridView(
        val gesture: EditionsReaderGesture,
        val orientation: EditionsReaderOrientation,
    ) : EditionsReaderEvent()

    data object DidNavigateFromPageGridView : EditionsReaderEvent()
}
