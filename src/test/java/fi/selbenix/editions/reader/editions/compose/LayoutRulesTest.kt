/*
 * Six 650x1000 pages are laid out as a cover, a spread, an ad, a second spread and a back cover,
 * and the tests check the pure layout functions and EditionsReaderPagesState on them in a
 * 1000x2000 portrait swiper and a 2000x1000 landscape one. calculateAttributes and
 * calculateGridAttributes are called directly. The state tests build a fresh state per orientation
 * and drive it through its position, index, zoom and drag methods. All states share one
 * LazyLayoutBehavior and one Unconfined scope, so work the state launches runs in the calling
 * thread and the assertions right after each call can see its effect.
 */
package fi.selbenix.editions.reader.editions.compose

import androidx.compose.animation.core.exponentialDecay
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.unit.IntSize
import androidx.test.core.app.ApplicationProvider
import fi.selbenix.editions.reader.editions.EditionPageFilePaths
import fi.selbenix.editions.reader.editions.EditionsAd
import fi.selbenix.editions.reader.editions.EditionsReaderModel
import fi.selbenix.editions.reader.editions.EditionsSpreadModel.Ad
import fi.selbenix.editions.reader.editions.EditionsSpreadModel.Back
import fi.selbenix.editions.reader.editions.EditionsSpreadModel.Cover
import fi.selbenix.editions.reader.editions.EditionsSpreadModel.Spread
import fi.selbenix.editions.reader.editions.LegacyEdition
import fi.selbenix.editions.reader.editions.Page
import fi.selbenix.editions.reader.editions.compose.layouts.calculateAttributes
import fi.selbenix.editions.reader.editions.compose.layouts.calculateGridAttributes
import fi.selbenix.editions.reader.editions.rendering.EditionsReaderImageProvider
import fi.selbenix.editions.reader.model.IssueFileSource
import java.io.File
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The Compose reader's layout rules: snap points, grid cells, index maths and zoom limits. */
@RunWith(RobolectricTestRunner::class)
class LayoutRulesTest {
    /**
     * Page numbers run 1 to 6 with analytics ids a1 to a6, and each page's two sizes are both
     * 650x1000, so every scaled figure below follows from that one aspect ratio.
     */
    private val pages = (1..6).map {
        val paths = EditionPageFilePaths(IssueFileSource(File(".")), "t", "m", "b", "x")
        Page(UUID.randomUUID(), it, null, null, "a$it", IntSize(650, 1000), IntSize(650, 1000), paths, false, null, null)
    }
    /**
     * The ad's id is what the state reports as the position when it lands on the ad slot.
     */
    private val ad = Ad(EditionsAd.Static("ad", File("ads"), null))
    // slots: cover, p2, p3, ad, p4, p5, back
    private val model = EditionsReaderModel(
        LegacyEdition(UUID.randomUUID().toString(), "T", "P", "tag", pages, null, emptyList(), 4f),
        listOf(Cover(pages[0]), Spread(pages[1], pages[2]), ad, Spread(pages[3], pages[4]), Back(pages[5])),
    )
    /**
     * Portrait is twice as high as wide and landscape twice as wide as high, so a page fills the
     * width in portrait and the height in landscape.
     */
    private val portrait = IntSize(1000, 2000)
    private val landscape = IntSize(2000, 1000)

    /**
     * With the Unconfined dispatcher, coroutines start in the caller's thread, so the state's
     * changes are in place by the next assertion.
     */
    private val scope = CoroutineScope(Dispatchers.Unconfined)
    /**
     * One behaviour serves every state; its zoom limit is asked with the state it applies to.
     */
    private val behavior = LazyLayoutBehavior(exponentialDecay(), scope, ApplicationProvider.getApplicationContext())

    /**
     * Each state opens on the cover, and a toolbar height of 0 leaves the whole swiper height to
     * the pages.
     */
    private fun state(size: IntSize) = EditionsReaderPagesState(
        Position(pages[0].id),
        LayoutInfo(swiperSize = size, toolbarHeight = 0f, model = model),
        behavior,
        scope,
        EditionsReaderImageProvider(1f),
    )

    @Test
    fun pagesLayoutSnapsPerPageInPortraitAndPerSpreadInLandscape() {
        // a 650x1000 page fits 1000x1538 in portrait; items follow each other with 16 px spacing
        val p = calculateAttributes(portrait, 16, model)
        // Seven points for five items: the cover at 0; the spread at 1016 = 1000 + 16 and 2016,
        // one point per page; the ad at 3032 = 2016 + 1000 + 16; the second spread at 4048 and
        // 5048; the back at 6064 = 5048 + 1000 + 16.
        assertEquals(listOf(0f, 1016f, 2016f, 3032f, 4048f, 5048f, 6064f), p.flatMap { it.snappingPoints })
        // The cover is scaled to 1000 wide and 1538 high, which leaves (2000 - 1538) / 2 = 231
        // above and below.
        assertEquals(Padding(0, 231, 0, 231), p[0].padding)
        // A spread is two 1000-wide pages side by side.
        assertEquals(2000f, p[1].rect.width)
        assertEquals(2000f, p[2].rect.height) // the ad fills the swiper
        // landscape: one point per item, the cover in the right half, the back cover in the left
        val l = calculateAttributes(landscape, 16, model)
        // Landscape shows a whole spread at once, so each item snaps at exactly one point.
        assertEquals(listOf(1, 1, 1, 1, 1), l.map { it.snappingPoints.size })
        // The cover starts at 1000, half of the 2000 width, so it sits in the right half.
        assertEquals(1000f, l[0].rect.left)
        // Scaled to 1000 high, a page is 650 wide, and the back cover ends at the middle, so its
        // left edge is 1000 - 650 = 350 past its snap point.
        assertEquals(l[4].snappingPoints[0] + 350f, l[4].rect.left)
    }

    @Test
    fun gridPutsTwoSpreadsInARowAndAnAdInTheCellBeforeIt() {
        // Two columns in a 1000 width: 1000 - 3 * 20 = 940, giving 470 per column; each page is
        // 470 / 2 = 235 wide and 235 * 1000 / 650 ≈ 361 high.
        val g = calculateGridAttributes(2, IntSize(1000, 2000), model)
        // spacing 20, column 470, page 235x361; the cover takes the right half of the first cell
        assertEquals(listOf(255f, 510f, 510f, 20f, 510f), g.map { it.rect.left })
        assertEquals(listOf(20f, 20f, 20f, 401f, 401f), g.map { it.rect.top })
        assertEquals(235f, g[0].rect.width)
    }

    @Test
    fun positionsStepByPageInPortraitAndBySpreadInLandscape() {
        // In portrait each step moves one page: from the cover to page 2, then to page 3, then to
        // the ad.
        val p = state(portrait)
        p.currentPosition = p.nextPosition()
        assertEquals(pages[1].id, p.currentPosition.modelItemId)
        p.currentPosition = p.nextPosition()
        assertEquals(pages[2].id, p.currentPosition.modelItemId)
        // 2016 is page 3's own point, the third in the portrait snapping list above.
        assertEquals(2016f, p.snapPointForPosition(p.currentPosition))
        assertEquals(ad.id, p.nextPosition().modelItemId)
        // In landscape the spread is reported by its left page's id, and one step goes from it
        // straight to the ad.
        val l = state(landscape)
        l.currentPosition = l.nextPosition()
        assertEquals(listOf(pages[1].id, ad.id), listOf(l.currentPosition.modelItemId, l.nextPosition().modelItemId))
        assertEquals(pages[0].id, l.previousPosition().modelItemId)
    }

    @Test
    fun contentIndexesSkipAds() {
        val p = state(portrait)
        // Slot 3 is the ad (cover 0, pages 2 and 3 at 1 and 2), so it has no content index, and
        // slot 4 maps to 3 because the ad is not counted.
        assertNull(p.indexToContentIndex(3))
        assertEquals(3, p.indexToContentIndex(4))
        assertEquals(3, p.contentIndexForPosition(Position(pages[3].id)))
        assertNull(p.contentIndexForPosition(Position(ad.id)))
        // landscape counts spreads, but the content index is still the page's
        assertEquals(3, state(landscape).contentIndexForPosition(Position(pages[3].id)))
        // spreads[3] is the spread of the fourth and fifth pages, and only the one ad comes before
        // it.
        assertEquals(1, p.numAdsBeforeSpread(model.spreads[3]))
    }

    @Test
    fun zoomIsCappedAndZoomingOutOrDraggingDownStartsTheGrid() {
        val p = state(portrait)
        // the largest item is 2000 px high: 32000 / 2000 = 16
        assertEquals(16f, behavior.maxZoomBeforeBounce(p))
        // The zoom asks for 100x, but the stored zoom is clamped to the 16x limit.
        p.onZoom(Offset(500f, 1000f), 100f, Offset.Zero)
        assertEquals(16f, p.layoutInfo.value.attributes[0].zoom)
        p.resetZoom()
        assertEquals(1f, p.layoutInfo.value.attributes[0].zoom)
        // At zoom 1 a downward drag puts the layout into a running grid transition instead of
        // moving the page.
        p.onDrag(Offset(0f, 100f), Offset(500f, 1000f))
        assertEquals(LayoutTransition.State.Running, p.mode)
    }
}
