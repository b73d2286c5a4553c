package fi.selbenix.editions.reader.editions

import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.os.Looper
import android.view.View
import android.view.ViewGroup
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
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleRegistry
import androidx.lifecycle.ProcessLifecycleOwner
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import fi.selbenix.ads.AdManager
import fi.selbenix.ads.AdView
import fi.selbenix.editions.reader.AnalyticsListener
import fi.selbenix.editions.reader.EditionsReader
import fi.selbenix.editions.reader.LibraryIssue
import fi.selbenix.editions.reader.bookmarks.BookmarksGateway
import fi.selbenix.editions.reader.loading.CryptorDataProcessor
import java.io.ByteArrayOutputStream
import java.io.File
import java.lang.reflect.Proxy
import java.util.UUID
import java.util.zip.GZIPOutputStream
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer
import org.apache.commons.compress.archivers.tar.TarArchiveEntry
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import servers.AdsServer

/**
 * J21: an issue (cover, slot ad, two-page spread; MDF pages whose renders the native stand-in fails, so the
 * PNG thumbnails show) downloaded from a local server, prepared, and opened with its intent in the Compose reader.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class EditionsReaderActivityTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val context = ApplicationProvider.getApplicationContext<Context>()
    private val server = MockWebServer()
    private val adsServer = AdsServer()
    private val keyHex = "000102030405060708090a0b0c0d0e0f"
    private val ivHex = "f0e0d0c0b0a090807060504030201000"
    private val colors = listOf(Color.RED, Color.GREEN, Color.BLUE)
    private val guids = List(3) { UUID.randomUUID().toString() }
    private val issueId = UUID.randomUUID().toString()
    private val events = mutableListOf<String>()
    private val bookmarks = mutableSetOf<Int>()

    @After
    fun stop() {
        server.shutdown()
        adsServer.close()
    }

    private fun encrypt(data: ByteArray) = Cipher.getInstance("AES/CBC/NoPadding").apply {
        fun hex(s: String) = ByteArray(16) { s.substring(2 * it, 2 * it + 2).toInt(16).toByte() }
        init(Cipher.ENCRYPT_MODE, SecretKeySpec(hex(keyHex), "AES"), IvParameterSpec(hex(ivHex)))
    }.doFinal(data)

    private fun serve() {
        val pages = guids.mapIndexed { i, guid ->
            """<page guid="$guid" analyticsId="p$i" side="${if (i == 0) "right" else if (i == 1) "left" else "right"}"><portrait width="300" height="400" originalWidth="612" originalHeight="816" mdf="$i.mdf" bitmapStore="$i.bs"
               textStore="$i.ts" content="$i.json.gz"><thumbnail width="60" height="80" image="$i.png"/></portrait></page>"""
        }
        val xml = """<issue guid="$issueId" title="Test issue" productName="Daily" productTag="daily" metadataVersion="1" packageVersion="1"
            variant="md" adSlot="spread-4" commonBitmapStore="common.bs"><article title="Front" pages="${guids[0]}"/>
            <spread>${pages[0]}</spread><spread>${pages[1]}${pages[2]}</spread></issue>"""
        val tar = ByteArrayOutputStream().also {
            TarArchiveOutputStream(it).use { out ->
                fun add(path: String, bytes: ByteArray) {
                    out.putArchiveEntry(TarArchiveEntry(path).apply { size = bytes.size.toLong() })
                    out.write(bytes)
                    out.closeArchiveEntry()
                }
                add("common.bs", ByteArray(16))
                colors.forEachIndexed { i, color ->
                    listOf("mdf", "bs", "ts").forEach { ext -> add("$i.$ext", ByteArray(16)) }
                    add("$i.png", ByteArrayOutputStream().also { png ->
                        Bitmap.createBitmap(60, 80, Bitmap.Config.ARGB_8888).apply { eraseColor(color) }.compress(Bitmap.CompressFormat.PNG, 100, png)
                    }.toByteArray())
                    val content = """{"links": [{"r": [10, 20, 100, 50], "u": "https://example.test/$i"}]}"""
                    add("$i.json.gz", ByteArrayOutputStream().also { z -> GZIPOutputStream(z).use { g -> g.write(content.toByteArray()) } }.toByteArray())
                }
            }
        }.toByteArray()
        val metadata = encrypt(xml.padEnd((xml.length + 15) / 16 * 16).toByteArray())
        val archive = encrypt(tar)
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) =
                MockResponse().setBody(Buffer().write(if (request.path == "/metadata.xml") metadata else archive))
        }
    }

    private fun waitFor(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 20_000
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out, events: $events" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }

    /** The issue downloaded, processed and prepared, and its open intent. */
    private fun openIntent(): android.content.Intent {
        var state = ""
        val issue = EditionsReader.getInstance().createLibraryIssue(issueId, File(context.filesDir, issueId))
        issue.setLoadDelegate(Proxy.newProxyInstance(javaClass.classLoader, arrayOf(LibraryIssue.LoadDelegate::class.java)) { _, method, _ ->
            if (method.name == "dataProcessorForLibraryIssue") CryptorDataProcessor.newAESNoPaddingDecryptor(ivHex, keyHex)
            else null.also { state = method.name }
        } as LibraryIssue.LoadDelegate)
        issue.startDownload(server.url("/archive.tar").toUrl(), server.url("/metadata.xml").toUrl(), 1, 1, "md", true)
        waitFor { state.endsWith("LoadSucceeded") || state.endsWith("LoadFailed") }
        var prepared = false
        issue.startPreparingForPresentation(object : LibraryIssue.PreparationListener {
            override fun onLibraryIssuePrepared(issue: LibraryIssue) { prepared = true }
            override fun onLibraryIssuePreparationFailed(issue: LibraryIssue, error: Exception) = throw error
        })
        waitFor { prepared }
        val listener = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(AnalyticsListener::class.java)) { _, method, args ->
            events += method.name + if (method.name == "onNavigatedToPage") ":${args[3]}" else ""
            null
        } as AnalyticsListener
        return issue.intentForReadingActivity(context, listener)
    }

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

    private fun gesture(block: androidx.compose.ui.test.TouchInjectionScope.() -> Unit) {
        compose.onRoot().performTouchInput(block)
        compose.waitForIdle()
    }

    @Test
    fun readerShowsMovesZoomsAndNavigates() {
        System.setProperty("TEST_RUNNER_SERVER_URL", adsServer.baseUrl)
        shadowOf(context as Application).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE)
        (ProcessLifecycleOwner.get().lifecycle as LifecycleRegistry).currentState = Lifecycle.State.RESUMED // ads load in the foreground
        AdManager::class.java.declaredMethods.single { it.name == "injectAdManagerInternal" }.apply { isAccessible = true }.invoke(null, null)
        EditionsReader::class.java.getDeclaredMethod("invalidateInstance").apply { isAccessible = true }.invoke(null)
        EditionsReader.configureInstance(AdManager.create(context, "garvaria-ads"), null, context)
        EditionsReader.getInstance().setEditionsReaderConfiguration(EditionsReaderConfiguration(true, CrosswordsConfig(true, null), false))
        EditionsReader.getInstance().setBookmarksGateway(object : BookmarksGateway {
            override fun isPageBookmarked(pageNumber: Int, issueId: String) = pageNumber in bookmarks
            override fun addBookmark(pageNumber: Int, description: String, issueId: String, completion: BookmarksGateway.Completion) =
                completion.onComplete(bookmarks.add(pageNumber))
            override fun removeBookmark(pageNumber: Int, issueId: String, completion: BookmarksGateway.Completion) =
                completion.onComplete(bookmarks.remove(pageNumber))
        })
        serve()
        val intent = openIntent()
        assertEquals(EditionsReaderActivity::class.java.name, intent.component!!.className)
        // the saved reading position (content index 1, the spread's left page) is where the reader opens
        val progress = ReadingProgressStore(context)
        progress.storeCurrentIndex(UUID.fromString(issueId), 1)
        val scenario = ActivityScenario.launch<EditionsReaderActivity>(intent)
        compose.waitForIdle()
        compose.waitUntil(10_000) { scenario.middle() == Color.GREEN }
        assertEquals(listOf("onDidStartReading", "onNavigatedToPage:1"), events)

        // swipe and fling move by a page; the position is saved
        gesture { swipeLeft() }
        assertEquals(2, progress.currentPageIndex(UUID.fromString(issueId)))
        gesture { swipeRight() }
        gesture { swipeRight() }
        assertTrue(scenario.get { a -> views(a.window.decorView).any { it is AdView } })
        gesture { swipeRight() }
        compose.waitUntil(10_000) { scenario.middle() == Color.RED }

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
        assertEquals(listOf("onNavigatedToPage:2", "onNavigatedToPage:1", "onNavigatedToPage:0", "onLinkClicked",
            "onNavigatedToThumbnailGrid", "onNavigatedToPage:2", "onOpenedTOC", "onNavigatedToPage:0", "onClosedTOC"), events.drop(2))
        assertEquals(0, progress.currentPageIndex(UUID.fromString(issueId)))
    }
}
