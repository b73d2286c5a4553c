package fi.selbenix.editions.reader.editions

import android.app.Activity
import android.app.Application
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.click
import androidx.compose.ui.test.doubleClick
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescriptionExactly
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.pinch
import androidx.compose.ui.test.swipeDown
import androidx.compose.ui.test.swipeLeft
import androidx.compose.ui.test.swipeRight
import androidx.test.core.app.ActivityScenario
import fi.selbenix.ads.AdView
import fi.selbenix.editions.reader.AnalyticsListener
import fi.selbenix.editions.reader.EditionsReader
import fi.selbenix.editions.reader.TestIssue
import fi.selbenix.editions.reader.bookmarks.BookmarksGateway
import java.lang.reflect.Proxy
import java.util.UUID
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/**
 * J21: the shared test issue for the Compose reader (first page, slot ad, two-page spread; the thumbnails show),
 * downloaded, prepared and opened with its intent.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class EditionsReaderActivityTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val testIssue = TestIssue.forComposeReader()
    private val context = testIssue.context
    private val events = mutableListOf<String>()
    private val bookmarks = mutableSetOf<Int>()

    @After
    fun stop() = testIssue.close()

    private fun <T> ActivityScenario<*>.get(block: (Activity) -> T): T {
        var result: T? = null
        onActivity { result = block(it) }
        return result!!
    }

    /** The colour at the middle of the screen. */
    private fun ActivityScenario<*>.middle(): Int = get {
        val view = it.window.decorView
        Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888).also { b -> view.draw(Canvas(b)) }
            .getPixel(view.width / 2, view.height / 2)
    }

    private fun views(view: View): List<View> = listOf(view) + ((view as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: emptyList())

    /** A gesture, then the double-tap timeout, so that the next tap is one of its own. */
    private fun gesture(block: androidx.compose.ui.test.TouchInjectionScope.() -> Unit) {
        compose.onRoot().performTouchInput(block)
        compose.mainClock.advanceTimeBy(300)
        compose.waitForIdle()
    }

    @Test
    fun readerShowsMovesZoomsAndNavigates() {
        EditionsReader.getInstance().setEditionsReaderConfiguration(EditionsReaderConfiguration(true, CrosswordsConfig(true, null), false))
        EditionsReader.getInstance().setBookmarksGateway(object : BookmarksGateway {
            override fun isPageBookmarked(pageNumber: Int, issueId: String) = pageNumber in bookmarks
            override fun addBookmark(pageNumber: Int, description: String, issueId: String, completion: BookmarksGateway.Completion) =
                completion.onComplete(bookmarks.add(pageNumber))
            override fun removeBookmark(pageNumber: Int, issueId: String, completion: BookmarksGateway.Completion) =
                completion.onComplete(bookmarks.remove(pageNumber))
        })
        testIssue.serve(adSlot = "spread-4")
        val analytics = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(AnalyticsListener::class.java)) { _, method, args ->
            events += method.name + if (method.name == "onNavigatedToPage") ":${args[3]}" else ""
            null
        } as AnalyticsListener
        val intent = testIssue.prepare(testIssue.load(testIssue.guid), analytics)
        assertEquals(EditionsReaderActivity::class.java.name, intent.component!!.className)
        // the saved reading position (content index 1, the spread's left page) is where the reader opens
        val progress = ReadingProgressStore(context)
        progress.storeCurrentIndex(UUID.fromString(testIssue.guid), 1)
        val scenario = ActivityScenario.launch<EditionsReaderActivity>(intent)
        compose.waitForIdle()
        compose.waitUntil(10_000) { scenario.middle() == Color.GREEN }
        assertEquals(listOf("onDidStartReading", "onNavigatedToPage:1"), events)

        // swipe and fling move by a page; the position is saved
        gesture { swipeLeft() }
        assertEquals(2, progress.currentPageIndex(UUID.fromString(testIssue.guid)))
        gesture { swipeRight() }
        gesture { swipeRight() }
        assertTrue(scenario.get { a -> views(a.window.decorView).any { it is AdView } })
        gesture { swipeRight() }
        compose.waitUntil(10_000) { scenario.middle() == Color.RED }

        // the first page's crossword (box a: page units 20,200 40x40) takes a letter; analytics hears of it
        gesture { click(Offset(42f, 256f)) }
        scenario.onActivity { a -> views(a.window.decorView).filterIsInstance<EditText>().single().setText("r") }
        compose.waitForIdle()

        // a tap on the cover's link (page units 10,20 100x50 of 300x400) opens it
        gesture { click(Offset(60f, 70f)) }
        assertEquals("https://example.test/0", shadowOf(context as Application).nextStartedActivity.dataString)

        // zoomed in (double tap, then pinch), a swipe pans the cover instead of turning the page
        gesture { doubleClick(center) }
        gesture { swipeLeft(endX = centerX) }
        assertEquals(Color.RED, scenario.middle())
        gesture { doubleClick(center) }
        gesture { pinch(center - Offset(20f, 0f), center - Offset(150f, 0f), center + Offset(20f, 0f), center + Offset(150f, 0f)) }
        gesture { swipeLeft(endX = centerX) }
        assertEquals(Color.RED, scenario.middle())
        gesture { doubleClick(center) }

        // the grid (its button, then a drag down): its bookmark button, a tap on the spread, the table of contents
        compose.onNodeWithContentDescription("Menu").performClick()
        compose.onNodeWithContentDescription("Bookmark").performClick()
        assertEquals(setOf(1), bookmarks)
        compose.onNodeWithContentDescription("Bookmark").performClick()
        assertEquals(emptySet<Int>(), bookmarks)
        gesture { click(Offset(240f, 120f)) }
        gesture { swipeDown() }
        compose.onNodeWithText("Test issue").assertExists()
        compose.onNode(hasContentDescriptionExactly("") and hasClickAction()).performClick()
        compose.onNodeWithText("Front").performClick()
        compose.waitForIdle()
        assertEquals(listOf("onNavigatedToPage:2", "onNavigatedToPage:1", "onNavigatedToPage:0", "onDidStartFillingCrossword", "onLinkClicked",
            "onNavigatedToThumbnailGrid", "onNavigatedToPage:2", "onOpenedTOC", "onNavigatedToPage:0", "onClosedTOC"), events.drop(2))
        assertEquals(0, progress.currentPageIndex(UUID.fromString(testIssue.guid)))
    }
}
