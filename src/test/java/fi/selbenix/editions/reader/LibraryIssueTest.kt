package fi.selbenix.editions.reader

import android.Manifest
import android.app.Application
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import fi.selbenix.ads.AdManager
import fi.selbenix.common.IntSize
import fi.selbenix.common.Orientation
import fi.selbenix.editions.reader.cache.ReferenceCount
import fi.selbenix.editions.reader.loading.CryptorDataProcessor
import fi.selbenix.editions.reader.model.PageOrientation
import fi.selbenix.editions.reader.rendering.ImageRenderQueue
import fi.selbenix.editions.reader.rendering.TiledBitmap
import fi.selbenix.editions.reader.util.ImagePurpose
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
import okhttp3.mockwebserver.SocketPolicy
import okio.Buffer
import servers.AdsServer
import org.apache.commons.compress.archivers.tar.TarArchiveEntry
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream
import org.junit.After
import org.junit.Before
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/**
 * An issue of three pages (a cover, then a two-page spread) made here, encrypted with the edition's key and IV
 * and served locally, taken through LibraryIssue: download, processing, preparation, the open intent, renders.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class LibraryIssueTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()
    private val server = MockWebServer()
    private val adsServer = AdsServer()
    private val keyHex = "000102030405060708090a0b0c0d0e0f"
    private val ivHex = "f0e0d0c0b0a090807060504030201000"
    private val colors = listOf(Color.RED, Color.GREEN, Color.BLUE)
    private val guids = List(3) { UUID.randomUUID().toString() }
    private var truncateArchive = false
    private val events = mutableListOf<String>()

    /** A reader of its own, on an ad manager of its own (one per process: the last test's is dropped). */
    @Before
    fun start() {
        System.setProperty("TEST_RUNNER_SERVER_URL", adsServer.baseUrl)
        shadowOf(context as Application).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE)
        AdManager::class.java.declaredMethods.single { it.name == "injectAdManagerInternal" }.apply { isAccessible = true }.invoke(null, null)
        EditionsReader.invalidateInstance()
        EditionsReader.configureInstance(AdManager.create(context, "garvaria-ads"), null, context)
    }

    @After
    fun stop() {
        server.shutdown()
        adsServer.close()
    }

    private fun hex(s: String) = ByteArray(s.length / 2) { s.substring(2 * it, 2 * it + 2).toInt(16).toByte() }

    private fun encrypt(data: ByteArray) = Cipher.getInstance("AES/CBC/NoPadding")
        .apply { init(Cipher.ENCRYPT_MODE, SecretKeySpec(hex(keyHex), "AES"), IvParameterSpec(hex(ivHex))) }.doFinal(data)

    private fun png(color: Int, width: Int, height: Int) = ByteArrayOutputStream().also {
        Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).apply { eraseColor(color) }
            .compress(Bitmap.CompressFormat.PNG, 100, it)
    }.toByteArray()

    private fun metadata(adSlot: String?): ByteArray {
        val pages = guids.mapIndexed { i, guid ->
            """<page guid="$guid" analyticsId="p$i"><portrait width="300" height="400" image="pages/$i.png"
               content="pages/$i.json.gz"><thumbnail width="60" height="80" image="thumbs/$i.png"/></portrait></page>"""
        }
        val xml = """<?xml version="1.0" encoding="UTF-8"?>
            <issue guid="${UUID.randomUUID()}" title="Test issue" productName="Daily" metadataVersion="1"
                   packageVersion="1" variant="sd"${adSlot?.let { " adSlot=\"$it\"" } ?: ""}>
              <article title="Front" pages="${guids[0]}"/>
              <spread>${pages[0]}</spread><spread>${pages[1]}${pages[2]}</spread>
            </issue>"""
        return encrypt(xml.padEnd((xml.length + 15) / 16 * 16).toByteArray())
    }

    private fun archive(): ByteArray {
        val tar = ByteArrayOutputStream()
        TarArchiveOutputStream(tar).use { out ->
            fun add(path: String, bytes: ByteArray) {
                out.putArchiveEntry(TarArchiveEntry(path).apply { size = bytes.size.toLong() })
                out.write(bytes)
                out.closeArchiveEntry()
            }
            colors.forEachIndexed { i, color ->
                add("pages/$i.png", png(color, 300, 400))
                add("thumbs/$i.png", png(color, 60, 80))
                val content = """{"links": [{"r": [10, 20, 100, 50], "u": "https://example.test/$i"}]}"""
                add("pages/$i.json.gz", ByteArrayOutputStream().also { GZIPOutputStream(it).use { z -> z.write(content.toByteArray()) } }.toByteArray())
            }
        }
        return encrypt(tar.toByteArray())
    }

    private fun serve(adSlot: String? = null) {
        val metadata = metadata(adSlot)
        val archive = archive()
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                if (request.path == "/metadata.xml") return MockResponse().setBody(Buffer().write(metadata))
                val from = request.getHeader("Range")?.removePrefix("bytes=")?.removeSuffix("-")?.toInt()
                    ?: return MockResponse().setBody(Buffer().write(archive)).apply {
                        if (truncateArchive) socketPolicy = SocketPolicy.DISCONNECT_DURING_RESPONSE_BODY
                    }
                return MockResponse().setResponseCode(206).setHeader("Content-Range", "bytes $from-${archive.size - 1}/${archive.size}")
                    .setBody(Buffer().write(archive.copyOfRange(from, archive.size)))
            }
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

    /** Downloads the served issue, decrypting with the given key and asking for the given metadata version, until the load ends. */
    private fun load(id: String, decryptionKey: String = keyHex, metadataVersion: Int = 1): LibraryIssue {
        val issue = EditionsReader.getInstance().createLibraryIssue(id, File(context.filesDir, id))
        issue.setLoadDelegate(Proxy.newProxyInstance(javaClass.classLoader, arrayOf(LibraryIssue.LoadDelegate::class.java)) { _, method, args ->
            if (method.name == "dataProcessorForLibraryIssue") {
                CryptorDataProcessor.newAESNoPaddingDecryptor(ivHex, decryptionKey)
            } else {
                events += method.name.removePrefix("libraryIssue") + ((args.getOrNull(1) as? Exception)?.let { ": ${it.message}" } ?: "")
                null
            }
        } as LibraryIssue.LoadDelegate)
        events.clear()
        issue.startDownload(server.url("/archive.tar").toUrl(), server.url("/metadata.xml").toUrl(), 1, metadataVersion, "sd", true)
        waitFor { events.any { it == "LoadSucceeded" || it.startsWith("LoadFailed") } }
        return issue
    }

    private fun prepare(issue: LibraryIssue): EditionsReader.IssuePresentationInfo {
        var prepared = false
        issue.startPreparingForPresentation(object : LibraryIssue.PreparationListener {
            override fun onLibraryIssuePrepared(issue: LibraryIssue) { prepared = true }
            override fun onLibraryIssuePreparationFailed(issue: LibraryIssue, error: Exception) = throw error
        })
        waitFor { prepared }
        val intent = issue.intentForReadingActivity(context, null)
        assertEquals(IssueReadingActivity::class.java.name, intent.component!!.className)
        return EditionsReader.getInstance().getPresentationInfo(intent.getStringExtra("MaggioReaderIssuePresentationIdentifier")!!)!!
    }

    private fun render(pageOrientation: PageOrientation, width: Int, height: Int, purpose: Int): TiledBitmap {
        var bitmap: TiledBitmap? = null
        val listener = ImageRenderQueue.RenderListener { _, _, _, result: ReferenceCount<TiledBitmap>?, _, _ -> bitmap = result!!.getObject() }
        EditionsReader.getInstance().imageRenderQueue.renderImage(listener, pageOrientation, IntSize(width, height), purpose)
        waitFor { bitmap != null }
        return bitmap!!
    }

    @Test
    fun issueIsDownloadedProcessedPreparedAndRendered() {
        serve()
        val issue = load("issue-1")
        assertEquals(listOf("StartedDownload", "DownloadCompleted", "ReadyForPresentationPreparation", "FinishedProcessing", "LoadSucceeded"),
            events.filter { !it.endsWith("Progressed") && !it.startsWith("Received") })
        assertEquals(LoadState.State.PROCESSED, issue.loadState.state)

        val model = prepare(issue).issue
        assertEquals(listOf(1, 2), model.spreads.map { it.pageCount })
        val second = model.getPage(1).getPageOrientation(Orientation.PORTRAIT)
        assertEquals("https://example.test/1", second.links!!.single().url.toString())
        assertEquals("Front", model.articlesForToc.single().title)

        val page = render(second, 150, 200, 0)
        assertEquals(listOf(150, 200, Color.GREEN), listOf(page.bitmaps[0].width, page.bitmaps[0].height, page.bitmaps[0].getPixel(75, 100)))
        val thumbnail = render(second, 60, 80, ImagePurpose.withSizeThumbnail(0))
        assertEquals(listOf(60, 80, Color.GREEN), listOf(thumbnail.bitmaps[0].width, thumbnail.bitmaps[0].height, thumbnail.bitmaps[0].getPixel(30, 40)))
    }

    @Test
    fun truncatedArchiveResumesAndAnAdSlotGetsSlotAdSpreads() {
        serve(adSlot = "spread-4")
        truncateArchive = true
        val issue = load("issue-2")
        assertTrue(events.toString(), "LoadSucceeded" in events)
        assertNotNull(generateSequence { server.takeRequest(0, java.util.concurrent.TimeUnit.SECONDS) }.firstOrNull { it.getHeader("Range") != null })
        val model = prepare(issue).issue
        assertEquals(listOf(false, true, false), model.spreads.map { it.isSlotAdSpread })
    }

    @Test
    fun wrongMetadataVersionOrKeyFailsTheLoad() {
        serve()
        load("issue-3", metadataVersion = 2)
        assertTrue(events.toString(), events.last().startsWith("LoadFailed: Metadata and/or archive versions don't match"))
        val issue = load("issue-4", decryptionKey = keyHex.reversed())
        assertTrue(events.toString(), events.last().startsWith("LoadFailed: XML parsing error"))
        assertEquals(LoadState.State.INITIALIZED, issue.loadState.state)
    }
}
