/*
 * Runs IssueReadingActivity under Robolectric with native graphics on a locally served test issue.
 * It checks the screen through pixel colours and view state, and through a log of analytics and
 * bookmark calls. A test may change orientations and adPage before calling open, because the lazy
 * testIssue is built on first use with those values. open installs a reader configuration and an
 * in-memory bookmarks gateway, serves and loads the issue or reuses a given one, and then starts
 * the activity. tap and color work in view coordinates, so tests can address pages and crossword
 * boxes without knowing where they sit on screen.
 */
package fi.selbenix.editions.reader

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.GridView
import android.widget.ImageButton
import android.widget.ListView
import fi.selbenix.ads.AdView
import fi.selbenix.common.Helpers
import fi.selbenix.editions.R
import fi.selbenix.editions.reader.bookmarks.BookmarksGateway
import fi.selbenix.editions.reader.crosswords.PuzzleBoxTextView
import fi.selbenix.editions.reader.editions.CrosswordsConfig
import fi.selbenix.editions.reader.editions.EditionsReaderConfiguration
import fi.selbenix.editions.reader.fragments.PagesFragment
import fi.selbenix.editions.reader.view.SpreadPager
import fi.selbenix.editions.reader.view.SpreadView
import java.io.File
import java.lang.reflect.Proxy
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast

/**
 * The view-based reader opened with the real intent of the test issue (TestIssue.forReader).
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class IssueReadingActivityTest {
    private var orientations = listOf("portrait", "landscape")
    private var adPage = false
    /**
     * Lazy, so changes a test makes to orientations or adPage before its first open take effect.
     * Any earlier access to testIssue would fix the values it was built with.
     */
    private val testIssue by lazy { TestIssue.forReader(orientations, adPage) }
    /**
     * A shared log of every analytics callback by method name, plus each attempted bookmark
     * addition while bookmarks work. Page navigations also append their third and tenth arguments.
     */
    private val analytics = mutableListOf<String>()
    private val bookmarks = mutableSetOf<Int>()
    /**
     * When false, every add and remove reports failure and leaves bookmarks unchanged.
     */
    private var bookmarksWork = true
    private lateinit var controller: ActivityController<IssueReadingActivity>
    private val activity get() = controller.get()

    @After
    fun stop() = testIssue.close()

    /** Loads and prepares the test issue, then starts the reader with its open intent. */
    private fun open(issue: LibraryIssue? = null, adSlot: String? = null): LibraryIssue {
        val reader = testIssue.run { EditionsReader.getInstance() }
        reader.setEditionsReaderConfiguration(EditionsReaderConfiguration(false, CrosswordsConfig(true, 10), false))
        reader.setBookmarksGateway(object : BookmarksGateway {
            override fun isPageBookmarked(pageNumber: Int, issueId: String) = pageNumber in bookmarks
            // While bookmarks work, logs every add attempt and then reports whether the page was
            // newly added. A second add of the same page therefore reports false.
            override fun addBookmark(pageNumber: Int, description: String, issueId: String, completion: BookmarksGateway.Completion) =
                completion.onComplete(bookmarksWork && bookmarks.add(pageNumber).also { analytics += "bookmark $pageNumber $description" })
            override fun removeBookmark(pageNumber: Int, issueId: String, completion: BookmarksGateway.Completion) =
                completion.onComplete(bookmarksWork && bookmarks.remove(pageNumber))
        })
        // Without a given issue, serves the files with the optional ad slot and loads them under
        // the name issue. The let discards serve's result.
        val libraryIssue = issue ?: testIssue.serve(adSlot).let { testIssue.load("issue") }
        // Implements AnalyticsListener through a dynamic proxy. Each call is logged by method
        // name, and the handler returns null.
        val listener = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(AnalyticsListener::class.java)) { _, method, args ->
            analytics += method.name + if (method.name == "onNavigatedToPage") " ${args[2]} ${args[9]}" else ""
            null
        } as AnalyticsListener
        // A freshly loaded issue goes through testIssue.prepare. A reopened issue builds its
        // intent directly and skips that step.
        val intent = if (issue == null) testIssue.prepare(libraryIssue, listener) else issue.intentForReadingActivity(testIssue.context, listener)
        // setup takes the activity through create, start, resume and visible. idle then runs the
        // work those steps posted.
        controller = Robolectric.buildActivity(IssueReadingActivity::class.java, intent).setup()
        idle()
        return libraryIssue
    }

    /**
     * Advances the paused main looper by one second and runs every task due by then, including
     * delayed ones.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))

    private val pager get() = activity.findViewById<SpreadPager>(R.id.maggioReaderSpreadsPager)

    /**
     * The pager holds only some spreads as children. This finds the child for a spread index, and
     * single fails if that spread is not attached or is attached more than once.
     */
    private fun spreadView(index: Int) = (0 until pager.childCount).map { pager.getChildAt(it) as SpreadView }.single { it.spread.indexInIssue == index }

    /** A tap at a point of the view, sent from the window through every view between. */
    private fun tap(view: View, x: Float, y: Float, taps: Int = 1) {
        // Touch points are window-relative: the view's position in the window plus the local
        // point, multiplied by the product of scaleX over the view and its ancestors. That product
        // is applied to both axes, so a point stays on the same content when a view is scaled. For
        // example, x = 100 in a view at window x 0 scaled by 2 lands at 200.
        val location = IntArray(2).also { view.getLocationInWindow(it) }
        val scale = generateSequence(view) { it.parent as? View }.fold(1f) { s, v -> s * v.scaleX }
        val time = SystemClock.uptimeMillis()
        for (i in 0 until taps) {
            // Each tap is a down followed by an up 50 ms later, and taps start 100 ms apart. With
            // taps = 2, events go out at 0, 50, 100 and 150 ms.
            for ((action, at) in listOf(MotionEvent.ACTION_DOWN to 100L * i, MotionEvent.ACTION_UP to 100L * i + 50)) {
                activity.window.decorView.dispatchTouchEvent(MotionEvent.obtain(time, time + at, action, location[0] + scale * x, location[1] + scale * y, 0))
            }
        }
        idle()
    }

    /**
     * Draws the view into a bitmap of its own size and reads one pixel, so the result reflects how
     * the view draws at that moment.
     */
    private fun color(view: View, x: Int, y: Int) =
        Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888).also { view.draw(Canvas(it)) }.getPixel(x, y)

    @Test
    @Config(qualifiers = "w640dp-h360dp-land")
    fun readerShowsPagesSwipesZoomsAndNavigates() {
        open()
        val content = activity.findViewById<View>(R.id.maggioReaderIssueContentLayout)
        // The first page renders red. waitFor polls because the page image is not ready yet when
        // open returns.
        testIssue.waitFor { color(content, content.width / 2, content.height / 2) == Color.RED }

        pager.beginFakeDrag()
        // Dragging left by 80% of the width goes past halfway, so the pager settles on the next
        // spread.
        pager.fakeDragBy(-0.8f * pager.width)
        pager.endFakeDrag()
        idle()
        assertEquals(1, pager.currentItem)
        // In landscape, spread 1 shows two pages side by side: green just left of centre and blue
        // just right of it.
        testIssue.waitFor { listOf(content.width / 2 - 10, content.width / 2 + 10).map { color(content, it, content.height / 2) } == listOf(Color.GREEN, Color.BLUE) }
        val overlay = spreadView(1).rightPageView.webViewWrappers.single().webView
        assertTrue(shadowOf(overlay).lastLoadedUrl, shadowOf(overlay).lastLoadedUrl.endsWith("/overlay/index.html"))

        // A double tap at (100, 100) is expected to zoom the spread.
        tap(spreadView(1), 100f, 100f, taps = 2)
        assertTrue(spreadView(1).isZoomed)

        activity.findViewById<View>(R.id.show_thumbnail_grid_button).performClick()
        idle()
        val grid = activity.findViewById<GridView>(R.id.thumbnail_grid_view)
        // The grid's second cell is page 2. Its bookmark button first adds 2 and then removes it,
        // and only the add appears in the log.
        val bookmark = (grid.getChildAt(1) as SpreadView).findViewById<ImageButton>(R.id.bookmarkButton)
        bookmark.performClick()
        assertEquals(setOf(2), bookmarks)
        bookmark.performClick()
        assertEquals(emptySet<Int>(), bookmarks)
        grid.getChildAt(0).performClick()
        idle()
        assertEquals(0, pager.currentItem)

        activity.findViewById<ListView>(R.id.maggioReaderIssueTocListView).run {
            assertEquals(2, adapter.count)
            // The table of contents has two entries, and clicking the second moves the pager to
            // spread 1.
            performItemClick(null, 1, 1)
        }
        idle()
        assertEquals(1, pager.currentItem)

        // A close broadcast naming this issue's guid finishes the activity.
        activity.sendBroadcast(Intent(EditionsReader.ACTION_CLOSE_EDITION).setPackage(activity.packageName)
            .putExtra(EditionsReader.EXTRA_UUIDS_TO_CLOSE, arrayOf(testIssue.guid)))
        idle()
        assertTrue(activity.isFinishing)
        controller.pause().stop().destroy()
        // Each navigation appears in the log with its trigger: open, swipe, and taps from the grid
        // and the table of contents.
        assertEquals(listOf("onDidStartReading", "onNavigatedToPage 0 open", "onNavigatedToPage 1 swipe", "onNavigatedToThumbnailGrid",
            "bookmark 2 Daily, page 2", "onNavigatedToPage 0 tap", "onNavigatedToPage 1 tap", "onIssueReadingActivityDestroy"), analytics)
    }

    @Test
    fun crosswordBoxesAreTappedFilledSwitchedStoredAndRestored() {
        val issue = open()
        // Built as lambdas, so each use looks the views up in the current tree, which is a
        // different tree after the activity is reopened.
        val puzzle = { (spreadView(0).getChildAt(spreadView(0).childCount - 1) as ViewGroup).getChildAt(0) as ViewGroup }
        val input = { puzzle().getChildAt(0) as PuzzleBoxTextView }
        // Boxes are 40 dp squares. Box (x, y) is tapped at its centre, (40x + 20) dp on each axis,
        // converted to pixels with the display density.
        val box = { x: Int, y: Int -> tap(puzzle(), (x * 40 + 20) * puzzle().resources.displayMetrics.density, (y * 40 + 20) * puzzle().resources.displayMetrics.density) }
        box(0, 0)
        // The test expects the stored map to hold upper-case letters, with box (0, 0) ending as Z
        // after the later z.
        for (key in listOf("a", "-", "b")) input().setText(key)
        box(0, 0)
        box(0, 0)
        for (key in listOf("z", "c")) input().setText(key)
        testIssue.waitFor { "onDidStartFillingCrossword" in analytics }
        // The crossword state is read from the file cw plus guids[0] under filesDir/issue, decoded
        // with Helpers.deserialize. waitFor polls because the file is written later.
        val store = File(testIssue.context.filesDir, "issue/cw" + testIssue.guids[0])
        testIssue.waitFor { store.exists() && Helpers.deserialize(store.readBytes()) == mapOf("a" to "Z", "b" to "B", "c" to "C", "d" to "") }

        // Destroys the activity and reopens the same LibraryIssue, to check that the stored
        // letters come back into the boxes.
        controller.pause().stop().destroy()
        open(issue)
        box(0, 0)
        assertEquals("Z", input().text.toString())
    }

    @Test
    fun unsupportedOrientationFailedBookmarkAndAnotherIssuesCloseEvent() {
        // Set before open, so the lazy testIssue is built with portrait pages only.
        orientations = listOf("portrait")
        RuntimeEnvironment.setQualifiers("land")
        open()
        // In landscape the pages fragment is expected to be missing, because the issue has only
        // portrait pages.
        assertNull(activity.supportFragmentManager.findFragmentByTag("fragment_pages"))
        RuntimeEnvironment.setQualifiers("port")
        // After switching to portrait and passing the configuration change to the activity, the
        // pages fragment appears.
        controller.configurationChange()
        idle()
        assertTrue(activity.supportFragmentManager.findFragmentByTag("fragment_pages") is PagesFragment)

        bookmarksWork = false
        activity.findViewById<View>(R.id.show_thumbnail_grid_button).performClick()
        idle()
        (activity.findViewById<GridView>(R.id.thumbnail_grid_view).getChildAt(0) as SpreadView).findViewById<ImageButton>(R.id.bookmarkButton).performClick()
        // When the gateway reports failure, the activity shows a toast instead of bookmarking.
        assertEquals("The bookmark could not be added.", ShadowToast.getTextOfLatestToast())

        // The test expects a close broadcast carrying only guids[0] to leave this activity
        // running.
        activity.sendBroadcast(Intent(EditionsReader.ACTION_CLOSE_EDITION).setPackage(activity.packageName)
            .putExtra(EditionsReader.EXTRA_UUIDS_TO_CLOSE, arrayOf(testIssue.guids[0])))
        idle()
        assertFalse(activity.isFinishing)
    }

    @Test
    fun adPagesShowTheirAdsAndPortraitShowsThePagesOneAtATime() {
        adPage = true
        // The expected sequence below has slot ads at positions 1 and 4 and a static ad last.
        open(adSlot = "spread-4")
        // portrait (the default screen): an item a page, the spread's two pages among them; each ad page shows its ad
        val shown = (0 until pager.adapter!!.count).map { position ->
            pager.currentItem = position
            idle()
            val pageView = (0 until pager.childCount).flatMap { (pager.getChildAt(it) as SpreadView).pageViews }
                .single { it.visibility == View.VISIBLE && it.page.indexInIssue == position }
            if (pageView.page.isAdPage) {
                val ad = pageView.getChildAt(0) as AdView
                testIssue.waitFor { ad.childCount > 0 }
                // The ad has to fill its page exactly.
                assertEquals(pageView.width to pageView.height, ad.width to ad.height)
                if (pageView.page.slotAdFlight != null) "slot ad" else "static ad"
            } else {
                testIssue.waitFor { color(pageView, pageView.width / 2, pageView.height / 2) in testIssue.colors }
                // In portrait, a content page spans the pager's full width.
                assertEquals(pager.width, pageView.width)
                mapOf(Color.RED to "red", Color.GREEN to "green", Color.BLUE to "blue")[color(pageView, pageView.width / 2, pageView.height / 2)]
            }
        }
        assertEquals(listOf("red", "slot ad", "green", "blue", "slot ad", "static ad"), shown)
    }
}
