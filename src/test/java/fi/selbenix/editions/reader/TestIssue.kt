package fi.selbenix.editions.reader

import android.Manifest
import android.app.Application
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import fi.selbenix.ads.AdManager
import fi.selbenix.editions.reader.loading.CryptorDataProcessor
import fi.selbenix.editions.reader.util.StringUtils.hexStringToByteArray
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
import org.robolectric.Shadows.shadowOf

/**
 * An issue of three pages (a cover, then a two-page spread) made here, encrypted with the edition's key and IV
 * and served locally, for tests that take it through LibraryIssue: a reader of its own is configured, on an ad
 * manager of its own (one per process: the last one is dropped). Pages are 300x400 of one colour each, with a
 * thumbnail and a link; orientations, extra content (e.g. crosswords), overlays and articles can be given.
 */
class TestIssue(
    private val orientations: List<String> = listOf("portrait"),
    private val articles: String = """<article title="Front" pages="%0"/>""",
    /** Page i's extra content JSON members and extra XML inside its orientations. */
    private val content: (Int) -> String = { "" },
    private val overlay: (Int) -> String = { "" },
    /** Further files of the archive. */
    private val files: Map<String, ByteArray> = emptyMap(),
    /** The variant asked for (an MDF one starts with m), further issue attributes, and page i's file attributes. */
    private val variant: String = "sd",
    private val issueAttributes: String = "",
    private val pageFiles: (Int) -> String = { """image="pages/$it.png"""" },
    /** A last spread of one static ad page, the ads server's package mraid-hello. */
    private val adPage: Boolean = false,
) {
    val context = ApplicationProvider.getApplicationContext<Context>()
    val server = MockWebServer()
    private val adsServer = AdsServer()
    val keyHex = "000102030405060708090a0b0c0d0e0f"
    private val ivHex = "f0e0d0c0b0a090807060504030201000"
    val colors = listOf(Color.RED, Color.GREEN, Color.BLUE)
    val guids = List(3) { UUID.randomUUID().toString() }
    val guid = UUID.randomUUID().toString()
    var truncateArchive = false
    val events = mutableListOf<String>()

    init {
        System.setProperty("TEST_RUNNER_SERVER_URL", adsServer.baseUrl)
        shadowOf(context as Application).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE)
        AdManager::class.java.declaredMethods.single { it.name == "injectAdManagerInternal" }.apply { isAccessible = true }.invoke(null, null)
        EditionsReader.invalidateInstance()
        EditionsReader.configureInstance(AdManager.create(context, "garvaria-ads"), null, context)
    }

    fun close() {
        server.shutdown()
        adsServer.close()
    }

    private fun encrypt(data: ByteArray) = Cipher.getInstance("AES/CBC/NoPadding")
        .apply { init(Cipher.ENCRYPT_MODE, SecretKeySpec(hexStringToByteArray(keyHex), "AES"), IvParameterSpec(hexStringToByteArray(ivHex))) }.doFinal(data)

    private fun png(color: Int, width: Int, height: Int) = ByteArrayOutputStream().also {
        Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).apply { eraseColor(color) }
            .compress(Bitmap.CompressFormat.PNG, 100, it)
    }.toByteArray()

    private fun metadata(adSlot: String?): ByteArray {
        val pages = guids.mapIndexed { i, guid ->
            """<page guid="$guid" analyticsId="p$i">""" + orientations.joinToString("") {
                """<$it width="300" height="400" ${pageFiles(i)} content="pages/$i.json.gz">
                   <thumbnail width="60" height="80" image="thumbs/$i.png"/>${overlay(i)}</$it>"""
            } + "</page>"
        }
        val xml = """<?xml version="1.0" encoding="UTF-8"?>
            <issue guid="$guid" title="Test issue" productName="Daily" metadataVersion="1"
                   packageVersion="1" variant="$variant" $issueAttributes${adSlot?.let { " adSlot=\"$it\"" } ?: ""}>
              ${guids.foldIndexed(articles) { i, text, guid -> text.replace("%$i", guid) }}
              <spread>${pages[0]}</spread><spread>${pages[1]}${pages[2]}</spread>${if (!adPage) "" else
                """<spread><page guid="${UUID.randomUUID()}" ad="mraid-hello" adURL="${adsServer.baseUrl}ads/packages/mraid-hello.zip">""" +
                    orientations.joinToString("") { """<$it width="300" height="400"/>""" } + "</page></spread>"}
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
                val content = """{"links": [{"r": [10, 20, 100, 50], "u": "https://example.test/$i"}]${content(i)}}"""
                add("pages/$i.json.gz", ByteArrayOutputStream().also { GZIPOutputStream(it).use { z -> z.write(content.toByteArray()) } }.toByteArray())
            }
            files.forEach { (path, bytes) -> add(path, bytes) }
        }
        return encrypt(tar.toByteArray())
    }

    fun serve(adSlot: String? = null) {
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

    fun waitFor(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 20_000
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out, events: $events" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }

    /** Downloads the served issue, decrypting with the given key and asking for the given metadata version, until the load ends. */
    fun load(id: String, decryptionKey: String = keyHex, metadataVersion: Int = 1): LibraryIssue {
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
        issue.startDownload(server.url("/archive.tar").toUrl(), server.url("/metadata.xml").toUrl(), 1, metadataVersion, variant, true)
        waitFor { events.any { it == "LoadSucceeded" || it.startsWith("LoadFailed") } }
        return issue
    }

    /** Prepares the loaded issue for presentation and gives its open intent. */
    fun prepare(issue: LibraryIssue, analyticsListener: AnalyticsListener? = null): Intent {
        var prepared = false
        issue.startPreparingForPresentation(object : LibraryIssue.PreparationListener {
            override fun onLibraryIssuePrepared(issue: LibraryIssue) { prepared = true }
            override fun onLibraryIssuePreparationFailed(issue: LibraryIssue, error: Exception) = throw error
        })
        waitFor { prepared }
        return issue.intentForReadingActivity(context, analyticsListener)
    }

    fun presentationInfo(intent: Intent): EditionsReader.IssuePresentationInfo =
        EditionsReader.getInstance().getPresentationInfo(intent.getStringExtra("MaggioReaderIssuePresentationIdentifier")!!)!!

    companion object {
        private const val CROSSWORD = ""","feat": {"crosswords": [{"id": "cw", "bounds": [20, 200, 100, 280], "coordinate_space": "page",
            "boxes": [{"id": "a", "b": [20, 200, 60, 240], "a": true, "n": {"r": 1, "d": 2}, "f": ["h_ws", "v_ws"]},
                      {"id": "b", "b": [60, 200, 100, 240], "a": true, "n": {"l": 0, "d": 3}, "f": ["h_we", "v_ws"]},
                      {"id": "c", "b": [20, 240, 60, 280], "a": true, "n": {"u": 0, "r": 3}, "f": ["h_ws", "v_we"]},
                      {"id": "d", "b": [60, 240, 100, 280], "a": true, "n": {"u": 1, "l": 2}, "f": ["h_we", "v_we"]}]}]}"""

        /** The issue for the readers: a 2x2 crossword "cw" on the cover (boxes a b / c d, 40 units each from 20,200), an
         *  HTML overlay on the third page, two articles (Front: the cover; Inside: the spread). */
        fun forReader(orientations: List<String> = listOf("portrait", "landscape"), adPage: Boolean = false) = TestIssue(orientations,
            """<article title="Front" pages="%0"/><article title="Inside" kicker="News" pages="%1 %2"/>""",
            content = { if (it == 0) CROSSWORD else "" },
            overlay = { if (it == 2) """<overlay width="300" height="400" index="overlay/index.html"/>""" else "" },
            files = mapOf("overlay/index.html" to "<html><body>Overlay</body></html>".toByteArray()), adPage = adPage)

        /** The issue for the Compose reader: MDF pages (their renders fail on the native stand-in, so the thumbnails
         *  show) with their original size, and the product tag and common bitmap store such issues carry. */
        fun forComposeReader() = TestIssue(
            content = { if (it == 0) CROSSWORD else "" },
            variant = "md",
            issueAttributes = """productTag="daily" commonBitmapStore="common.bs"""",
            pageFiles = { """originalWidth="612" originalHeight="816" mdf="$it.mdf" bitmapStore="$it.bs" textStore="$it.ts"""" },
            files = ((0..2).flatMap { listOf("$it.mdf", "$it.bs", "$it.ts") } + "common.bs").associateWith { ByteArray(16) },
        )
    }
}
