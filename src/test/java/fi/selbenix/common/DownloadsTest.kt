/*
 * Drives real downloads through one URLDownloadQueue against a MockWebServer running on the local
 * host, under Robolectric. Each test starts a download and then polls with waitFor until a result
 * has been captured or ten seconds pass. The app-config test makes three fetches that share one
 * store and one preferences file, so their order matters: the first stores the ETag that the
 * second sends, and the third runs with no active network. Server responses are either queued in
 * call order or chosen by path through a dispatcher.
 */
package fi.selbenix.common

import android.content.Context
import android.net.ConnectivityManager
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import fi.selbenix.common.analytics.Event
import fi.selbenix.common.analytics.ExternalValueProviderImpl
import fi.selbenix.common.analytics.http.HttpEventLogger
import fi.selbenix.common.appconfig.AppconfigDownload
import fi.selbenix.common.appconfig.AppconfigStore
import fi.selbenix.common.appconfig.EditionsConfig
import fi.selbenix.common.networking.EtagDownload
import fi.selbenix.common.networking.NetworkStateProvider
import fi.selbenix.common.sharedstate.SharedStateStorage
import fi.selbenix.common.urldownload.URLDownload
import fi.selbenix.common.urldownload.URLDownloadQueue
import java.io.File
import java.net.URL
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The SDK's download queue and what rides on it (app config, analytics) against a local HTTP server. */
@RunWith(RobolectricTestRunner::class)
class DownloadsTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()
    private val server = MockWebServer()
    /**
     * JUnit creates a new test instance for each test, so each test gets its own queue, and every
     * download in that test goes through it.
     */
    private val queue = URLDownloadQueue("test", context)

    @After
    fun stop() = server.shutdown()

    /**
     * Checks done before each wait, so it returns at once if done is already true. Otherwise it
     * idles the main looper so that callbacks posted there can run, sleeps 10 ms and checks again.
     * After 10 seconds it throws IllegalStateException with the message "timed out".
     */
    private fun waitFor(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }

    /**
     * Sets the listener before queueing, so even a quick completion is recorded. It then blocks
     * until the listener reports and returns the success flag and exception as they were given.
     */
    private fun run(download: URLDownload): Pair<Boolean, Exception?> {
        var result: Pair<Boolean, Exception?>? = null
        download.setListener(object : URLDownload.Listener() {
            override fun onCompletion(download: URLDownload, success: Boolean, exception: Exception?) {
                result = success to exception
            }
        })
        queue.queueDownload(download)
        waitFor { result != null }
        // result is non-null here, because waitFor returns only after the listener has set it.
        return result!!
    }

    @Test
    fun appConfigIsStoredThenRevalidatedByEtagAndKeptOffline() {
        // The first response is a 200 with ETag "v1". Its body contains an unknown key, and the
        // config decoding has to accept it for the SUCCESS assertion to hold.
        server.enqueue(MockResponse().setHeader("ETag", "\"v1\"").setBody(
            """{"editions_issue_metadata_url": "https://example.test/meta", "editions_orgs": ["a"], "unknown": 1,
               "editions_analytics_configuration": {"events": {"Open": [{"method": "GET", "url": "https://example.test/e"}]}}}"""))
        // The second response is a 304, which answers the revalidation request that carries the
        // stored ETag.
        server.enqueue(MockResponse().setResponseCode(304))
        val preferences = context.getSharedPreferences("appconfig-test", Context.MODE_PRIVATE)
        val store = AppconfigStore(EditionsConfig.serializer(), preferences)
        val download = AppconfigDownload(server.url("/config").toUrl(), queue.urlDownloadFactory, queue, store, preferences, NetworkStateProvider(context))
        // Runs one AppconfigDownload and waits, using the same looper polling, for the result its
        // callback delivers.
        fun fetch(): EtagDownload.Result {
            var result: EtagDownload.Result? = null
            download.download { result = it }
            waitFor { result != null }
            return result!!
        }

        assertEquals(EtagDownload.Result.SUCCESS, fetch())
        assertEquals(URL("https://example.test/meta"), store.appconfig!!.editionsIssueMetadataUrl)
        assertEquals("GET", store.appconfig!!.analyticsConfig!!.events!!["Open"]!![0].method)
        // takeRequest returns requests in arrival order. This one is the first fetch, which had no
        // stored ETag to send.
        assertNull(server.takeRequest().getHeader("If-None-Match"))

        assertEquals(EtagDownload.Result.NOT_MODIFIED, fetch())
        assertEquals("\"v1\"", server.takeRequest().getHeader("If-None-Match"))

        // offline: no request, and a new store (next start) still has the config
        shadowOf(context.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)
        // With the active network removed, the fetch fails without reaching the server. The
        // request count of 2 below confirms that no request was made.
        assertEquals(EtagDownload.Result.FAILED, fetch())
        // A fresh AppconfigStore over the same preferences still reads the config, which shows the
        // config was persisted and not only held in memory.
        assertEquals(listOf("a"), AppconfigStore(EditionsConfig.serializer(), preferences).appconfig!!.editionsOrgs)
        // Malformed JSON is refused with false.
        assertFalse(store.setAppConfig("{not json"))
        assertEquals(2, server.requestCount)
    }

    @Test
    fun fileDownloadResumesByRangeAndFailuresAreReported() {
        // Answers by path rather than by queue order. A request for the archive with Range
        // bytes=6- gets a 206 with the remaining 5 bytes; any other request for the archive gets
        // the whole 11-byte body. Every other path gets a 404.
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) = when (request.path) {
                "/issue.zip" -> if (request.getHeader("Range") == "bytes=6-") {
                    MockResponse().setResponseCode(206).setHeader("Content-Range", "bytes 6-10/11").setBody("world")
                } else MockResponse().setBody("hello world")
                else -> MockResponse().setResponseCode(404)
            }
        }
        // The file already holds the 6 bytes "hello ", so a resuming download asks for bytes=6-.
        // The 206 supplies "world" as bytes 6 to 10, giving 11 bytes in all.
        val file = File(context.cacheDir, "issue.zip").apply { writeText("hello ") }
        val download = queue.urlDownloadFactory.downloadToFile(server.url("/issue.zip").toUrl(), file)!!

        assertEquals(true to null, run(download))
        assertEquals("hello world", file.readText())
        assertEquals(206, download.httpStatusCode)
        // The test expects the total of 11 from Content-Range, not just the 5 bytes this response
        // carried.
        assertEquals(11L, download.receivedTotalLength)

        // A memory download of an unknown path gets the dispatcher's 404. It has to end as a
        // failure whose exception message names that status.
        val missing = queue.urlDownloadFactory.downloadToMemory(server.url("/missing").toUrl())
        val (success, error) = run(missing)
        assertFalse(success)
        assertEquals(404, missing.httpStatusCode)
        assertTrue(error!!.message!!.contains("404"))
    }

    @Test
    fun analyticsEventIsSentWithItsBodyRenderedFromTheTemplate() {
        // A single empty 200 response for the one event request.
        server.enqueue(MockResponse())
        // The URL, header and body are templates. {{Page}} and {{Quote}} take event attributes,
        // {{Info.title}} reaches into a map attribute, {{Nothing}} names no attribute and is
        // expected to render as the text null, and the sha256 section hashes its rendered content.
        // Platform is not an event attribute, and the test expects it to render as Android.
        val config = JsonSerialization.default.decodeFromString(EditionsConfig.serializer(),
            """{"editions_issue_metadata_url": "https://example.test/meta", "editions_analytics_configuration": {"events": {"Page":
               [{"method": "POST", "url": "${server.url("/collect")}?page={{Page}}", "headers": {"X-Platform": "{{Platform}}"},
                 "body_json": {"page": "{{Page}}", "quote": "{{Quote}}", "title": "{{Info.title}}", "missing": "{{Nothing}}",
                               "hash": "{{#sha256}}{{Page}}{{/sha256}}"}}]}}}""")
        // The logger is given the queue, so event requests travel through the same download queue.
        // onCreate is called before any event is logged.
        val logger = HttpEventLogger(config.analyticsConfig!!, queue, "agent", SharedStateStorage(), ExternalValueProviderImpl)
        logger.onCreate(context)

        logger.onEvent(Event.create("Page").withAttribute("Page", "p 1").withAttribute("Quote", "say \"hi\"")
            .withAttribute("Info", mapOf("title" to "T")))
        // Waits on the server side for up to 10 seconds, because the request is sent
        // asynchronously through the queue.
        val request = server.takeRequest(10, java.util.concurrent.TimeUnit.SECONDS)!!

        // The attribute is percent-encoded in the query string: the space in "p 1" becomes %20.
        assertEquals("/collect?page=p%201", request.path)
        assertEquals("Android", request.getHeader("X-Platform"))
        assertEquals("application/json", request.getHeader("Content-Type"))
        val body = JSONObject(request.body.readUtf8())
        assertEquals("p 1", body.getString("page"))
        // The quotes inside the attribute are escaped in the JSON body, so the body still parses
        // and gives back the original text.
        assertEquals("say \"hi\"", body.getString("quote"))
        assertEquals("T", body.getString("title"))
        assertEquals("null", body.getString("missing"))
        // The expected hash is computed with the same Helpers.sha256Hash over the rendered value.
        assertEquals(Helpers.sha256Hash("p 1"), body.getString("hash"))
    }
}
