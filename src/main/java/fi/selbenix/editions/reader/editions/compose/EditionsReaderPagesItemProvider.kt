/*
 * Supplies a lazy layout with one composable per spread, reading every value from the shared pages
 * state while it composes. Item reads the spread's zoom, the swiper size and the transition from
 * the state's current layout info. It builds an interactor from them and dispatches on the spread
 * model's subtype. Ads get the touch connection instead of an interactor. Keys are spread ids and
 * content types are runtime classes, so index and key lookups both go through the state's spread
 * list.
 */
package fi.selbenix.editions.reader.editions.compose

import androidx.compose.foundation.lazy.layout.LazyLayoutItemProvider
import androidx.compose.runtime.Composable
import androidx.compose.ui.geometry.Rect

import fi.selbenix.editions.reader.bookmarks.BookmarksGateway
import fi.selbenix.editions.reader.editions.EditionsLink
import fi.selbenix.editions.reader.editions.EditionsSpreadModel
import fi.selbenix.editions.reader.editions.LegacyEdition
import fi.selbenix.editions.reader.editions.analytics.AnalyticsCollector

internal class EditionsReaderPagesItemProvider(
    private val state: EditionsReaderPagesState,
    private val analyticsCollector: AnalyticsCollector,
    private val onLinkClicked: (EditionsLink) -> Unit,
    private val touchConnection: TouchConnection,
    private val edition: LegacyEdition,
    private val bookmarksGateway: BookmarksGateway?,
) : LazyLayoutItemProvider {
    /**
     * Evaluated once when the provider is built, so a later change to the spread list is reflected
     * only by a newly built provider.
     */
    override val itemCount: Int = state.numItems

    @Composable
    override fun Item(index: Int, key: Any) {
        // The same index reads both attributes and spreads, so both lists must have the same
        // length and order. An index past either list throws.
        val zoom = state.layoutInfo.value.attributes[index].zoom
        val swiperSize = state.layoutInfo.value.swiperSize
        val transition = state.layoutInfo.value.transition
        val spreadModel = state.spreads[index]
        // True when the current page id is any of this spread's content ids, so a two-page spread
        // counts as selected for either of its pages.
        val containsCurrentPosition = spreadModel.contentIds.contains(state.currentPosition.modelItemId)
        val interactor = SpreadInteractor(
            bookmarksGateway = bookmarksGateway,
            didStartFillingCrossword = analyticsCollector.didStartFillingCrossword,
            edition = edition,
            imageProvider = state.imageProvider,
            isSelected = containsCurrentPosition,
            onLinkClicked = onLinkClicked,
            transition = transition,
            windowSize = swiperSize,
            zoom = zoom,
        )
        when (spreadModel) {
            is EditionsSpreadModel.Ad -> {
                // Ads take the touch connection and the raw transition rather than the interactor
                // built above.
                AdSpread(
                    adSpread = spreadModel,
                    parentSize = swiperSize,
                    touchInterceptor = touchConnection,
                    layoutTransition = transition,
                )
            }
            is EditionsSpreadModel.Back -> {
                BackSpread(spreadModel, interactor)
            }
            is EditionsSpreadModel.Cover -> {
                CoverSpread(spreadModel, interactor)
            }
            is EditionsSpreadModel.Spread -> {
                SpreadItem(
                    spread = spreadModel,
                    spreadInteractor = interactor,
                )
            }
        }
    }

    /**
     * Collects, in layout order, every spread whose layout rect overlaps the given rect, and
     * returns an empty list when none do. Rects that only share an edge do not count as
     * overlapping.
     */
    fun getItemsIndexesInRange(rect: Rect): List<Int> {
        val intersections = mutableListOf<Int>()
        state.layoutInfo.value.attributes
            .forEachIndexed { index, attributes ->
                if (attributes.rect.overlaps(rect)) {
                    intersections.add(index)
                }
            }

        return intersections
    }

    /**
     * The Java class of the spread model, so composed content is reused only between spreads of
     * the same subtype.
     */
    override fun getContentType(index: Int): Any? = state.spreads[index]::class.java

    override fun getKey(index: Int): Any = state.spreads[index].id

    /**
     * Linear scan comparing ids with the key by equality. Returns -1 when no spread has that id.
     */
    override fun getIndex(key: Any): Int {
        for ((index, element) in state.spreads.withIndex()) {
            if (element.id == key) {
                return index
            }
        }
        return -1
    }
}
