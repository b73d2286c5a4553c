/*
 * Takes the test issue from its local server through LibraryIssue loading, preparation and
 * rendering. It checks the event log, the load state, the issue model and rendered pixels. prepare
 * turns a loaded issue into the reader's open intent and reads back the presentation info it
 * carries. render asks the reader's ImageRenderQueue for one image and polls until the listener
 * delivers a TiledBitmap. Each test calls serve before load, because load downloads from that
 * server, and calls prepare only on an issue that has finished loading.
 */
package fi.selbenix.editions.reader

import android.graphics.Color
import android.os.Looper
import fi.selbenix.common.IntSize
import fi.selbenix.common.Orientation
import fi.selbenix.editions.reader.cache.ReferenceCount
import fi.selbenix.editions.reader.model.PageOrientation
import fi.selbenix.editions.reader.rendering.ImageRenderQueue
import fi.selbenix.editions.reader.rendering.RuleEngine
import fi.selbenix.editions.reader.rendering.TiledBitmap
import fi.selbenix.editions.reader.util.ImagePurpose
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import java.util.concurrent.ThreadPoolExecutor
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/**
 * The test issue (TestIssue) taken through LibraryIssue: download, processing, preparation, the open intent, renders.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class LibraryIssueTest {
    private val testIssue = TestIssue()
    /**
     * A reference to the TestIssue's event list, so events recorded during loads show up here.
     */
    private val events = testIssue.events

    @After
    fun stop() = testIssue.close()

    /**
     * Also checks that the intent targets IssueReadingActivity.
     */
    private fun prepare(issue: LibraryIssue): EditionsReader.IssuePresentationInfo {
        val intent = testIssue.prepare(issue)
        assertEquals(IssueReadingActivity::class.java.name, intent.component!!.className)
        return testIssue.presentationInfo(intent)
    }

    private fun render(pageOrientation: PageOrientation, width: Int, height: Int, purpose: Int): TiledBitmap {
        var bitmap: TiledBitmap? = null
        // The listener keeps the rendered object. A null result would throw inside the listener.
        val listener = ImageRenderQueue.RenderListener { _, _, _, result: ReferenceCount<TiledBitmap>?, _, _ -> bitmap = result!!.getObject() }
        EditionsReader.getInstance().imageRenderQueue.renderImage(listener, pageOrientation, IntSize(width, height), purpose)
        testIssue.waitFor { bitmap != null }
        return bitmap!!
    }

    @Test
    fun issueIsDownloadedProcessedPreparedAndRendered() {
        testIssue.serve()
        val issue = testIssue.load("issue-1")
        // Progress and Received events are filtered out, leaving only the milestone events to
        // compare in order.
        assertEquals(listOf("StartedDownload", "DownloadCompleted", "ReadyForPresentationPreparation", "FinishedProcessing", "LoadSucceeded"),
            events.filter { !it.endsWith("Progressed") && !it.startsWith("Received") })
        assertEquals(LoadState.State.PROCESSED, issue.loadState.state)

        val model = prepare(issue).issue
        // The first spread holds one page and the second holds two.
        assertEquals(listOf(1, 2), model.spreads.map { it.pageCount })
        val second = model.getPage(1).getPageOrientation(Orientation.PORTRAIT)
        assertEquals("https://example.test/1", second.links!!.single().url.toString())
        assertEquals("Front", model.articlesForToc.single().title)

        // Purpose 0 renders the page at 150×200, and the thumbnail purpose renders it at 60×80.
        // Both checks sample the centre pixel, which is green for this page.
        val page = render(second, 150, 200, 0)
        assertEquals(listOf(150, 200, Color.GREEN), listOf(page.bitmaps[0].width, page.bitmaps[0].height, page.bitmaps[0].getPixel(75, 100)))
        val thumbnail = render(second, 60, 80, ImagePurpose.withSizeThumbnail(0))
        assertEquals(listOf(60, 80, Color.GREEN), listOf(thumbnail.bitmaps[0].width, thumbnail.bitmaps[0].height, thumbnail.bitmaps[0].getPixel(30, 40)))
    }

    @Test
    fun aPageOverThreeTimesTheCanvasMaximumIsTiledTwoByTwoAndACancelledRenderKeepsNoReference() {
        testIssue.serve()
        val second = prepare(testIssue.load("issue-5")).issue.getPage(1).getPageOrientation(Orientation.PORTRAIT)
        // With at most 90 pixels per bitmap side, a 300×400 render is expected as four 150×200
        // tiles, two by two. The limits are reset to 0 in the finally block, so a failing render
        // still leaves them reset.
        EditionsReaderGlobals.CANVAS.MAX_BITMAP_WIDTH = 90
        EditionsReaderGlobals.CANVAS.MAX_BITMAP_HEIGHT = 90
        val tiled = try { render(second, 300, 400, 0) } finally {
            EditionsReaderGlobals.CANVAS.MAX_BITMAP_WIDTH = 0
            EditionsReaderGlobals.CANVAS.MAX_BITMAP_HEIGHT = 0
        }
        assertEquals(List(4) { listOf(150, 200, Color.GREEN) }, tiled.bitmaps.map { listOf(it.width, it.height, it.getPixel(75, 100)) })

        // the render ends before the cancel reaches the main thread, where its result is then cached
        val queue = EditionsReader.getInstance().imageRenderQueue
        // Reads the rule engine's private executor by reflection, to see when render tasks are
        // submitted and when they finish.
        val executor = RuleEngine::class.java.getDeclaredField("mExecutor").apply { isAccessible = true }
            .get(EditionsReader.getInstance().ruleEngine) as ThreadPoolExecutor
        val started = executor.taskCount
        val cancelled = ImageRenderQueue.RenderListener { _, _, _, _, _, _ -> }
        queue.renderImage(cancelled, second, IntSize(120, 160), 0)
        val mainLooper = shadowOf(Looper.getMainLooper())
        // Runs main-thread tasks one at a time until a new task reaches the executor, sleeping
        // while the looper is idle.
        while (executor.taskCount == started) if (mainLooper.isIdle) Thread.sleep(1) else mainLooper.runOneTask()
        // Waits until every submitted task has finished, so the render completes before the cancel
        // below.
        while (executor.completedTaskCount < executor.taskCount) Thread.sleep(5)
        queue.cancelRenderings(cancelled)
        mainLooper.idle()
        var references = 0
        // A new request for the same page and size is expected to be answered from the cache.
        queue.renderImage({ _, _, _, result, _, _ -> references = result!!.referenceCount }, second, IntSize(120, 160), 0)
        testIssue.waitFor { references > 0 }
        assertEquals(2, references) // the cache's and this lookup's
    }

    @Test
    fun truncatedArchiveResumesAndAnAdSlotGetsSlotAdSpreads() {
        testIssue.serve(adSlot = "spread-4")
        // With truncateArchive set, the test expects the load to succeed and at least one request
        // to carry a Range header.
        testIssue.truncateArchive = true
        val issue = testIssue.load("issue-2")
        assertTrue(events.toString(), "LoadSucceeded" in events)
        // takeRequest with a zero timeout returns null once no recorded requests remain, which
        // ends the sequence.
        assertNotNull(generateSequence { testIssue.server.takeRequest(0, java.util.concurrent.TimeUnit.SECONDS) }.firstOrNull { it.getHeader("Range") != null })
        val model = prepare(issue).issue
        // Three spreads, of which only the middle one is a slot ad spread.
        assertEquals(listOf(false, true, false), model.spreads.map { it.isSlotAdSpread })
    }

    @Test
    fun wrongMetadataVersionOrKeyFailsTheLoad() {
        testIssue.serve()
        // A metadata version of 2 is expected to fail with a version mismatch.
        testIssue.load("issue-3", metadataVersion = 2)
        assertTrue(events.toString(), events.last().startsWith("LoadFailed: Metadata and/or archive versions don't match"))
        // The reversed key string is expected to end in an XML parsing error, and the issue is
        // expected to remain INITIALIZED.
        val issue = testIssue.load("issue-4", decryptionKey = testIssue.keyHex.reversed())
        assertTrue(events.toString(), events.last().startsWith("LoadFailed: XML parsing error"))
        assertEquals(LoadState.State.INITIALIZED, issue.loadState.state)
    }
}
