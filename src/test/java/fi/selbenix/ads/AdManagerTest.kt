/*
 * Robolectric tests of AdManager against a local AdsServer. Before each test the SDK is pointed at
 * the server, network permissions are granted, the process is marked resumed and a new AdManager
 * is made. Downloads run in the background and report through the main looper, so the tests poll
 * with await. Analytics uploads need uploadTime to move the clock through the upload period. The
 * tests cover slot ads from download to uploaded impression, package size checks and index
 * cleanup, a failure shared by two loads of one URL, an MRAID native request and token renewal
 * after a 401.
 */
package fi.selbenix.ads

import android.Manifest
import android.app.Activity
import android.os.Looper
import android.webkit.WebView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleRegistry
import androidx.lifecycle.ProcessLifecycleOwner
import fi.selbenix.ads.interfaces.IAnalyticsUserTokenDownloader
import fi.selbenix.ads.interfaces.PersistentListener
import fi.selbenix.common.urldownload.URLDownloadQueue
import java.io.File
import java.net.URL
import java.time.Duration
import kotlinx.serialization.json.jsonPrimitive
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import servers.AdsServer

@RunWith(RobolectricTestRunner::class)
class AdManagerTest {
    /**
     * A new server for each test, closed in stop.
     */
    private val server = AdsServer()
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    /**
     * The folder the tests pass to the load calls for this SDK instance's ads.
     */
    private val adsDir = File(activity.filesDir, "RichieAds-garvaria-ads/ads")
    private lateinit var ads: AdManager

    @Before
    fun start() {
        // The server's base URL differs per test, so the property is set again before the manager
        // is created.
        System.setProperty("TEST_RUNNER_SERVER_URL", server.baseUrl)
        // normal permissions from the manifest, which Android grants at install
        shadowOf(activity.application).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE)
        (ProcessLifecycleOwner.get().lifecycle as LifecycleRegistry).currentState = Lifecycle.State.RESUMED
        AdManager.injectAdManagerInternal(null) // one AdManager per process: each test starts its own
        ads = AdManager.create(activity, "garvaria-ads")
    }

    @After
    fun stop() = server.close()

    /** Runs the main looper until [value] is given. */
    private fun <T : Any> await(what: String, value: () -> T?): T {
        // At most 2000 rounds of idling and 10 ms sleeps, about 20 s of real time, then the test
        // fails and names what it waited for.
        repeat(2000) {
            shadowOf(Looper.getMainLooper()).idle()
            value()?.let { return it }
            Thread.sleep(10)
        }
        throw AssertionError("no $what")
    }

    /** The analytics upload runs every 60 seconds; the clock moves in steps, so requests under way don't time out. */
    private fun uploadTime() = repeat(600) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        Thread.sleep(2)
    }

    /** The analytics token the SDK holds; it fetches one when it has none. */
    private fun token(): String {
        var token: String? = null
        // The listener may be called later from the looper, so the value is polled rather than
        // read at once.
        ads.getUserToken(object : IAnalyticsUserTokenDownloader.TokenListener {
            override fun onReceivedToken(received: String) { token = received }
            override fun onFailedTokenDownload() {}
        })
        return await("token") { token }
    }

    @Test
    fun slotAdsAreDownloadedChosenShownAndCountedInTheUploadedAnalytics() {
        ads.setUsesSlotAdsInternal()
        // takeUnless gives null while slot ads are still downloading, so await keeps polling until
        // the download ends.
        await("slot ads") { true.takeUnless { ads.isDownloadingSlotAds() } }
        // spread-4 carries both ads: the one shown least goes first, the index order breaks a tie
        val native = ads.nextFlightForSlot("spread-4")!!
        assertEquals("native-sale", native.ad.identifier)
        val nativeView = AdView(activity).apply { configure(native) {} }
        assertTrue(await("native view") { nativeView.getChildAt(0) } is NativeView)
        // The appear here and the disappear further down make the impression that the upload
        // checks.
        nativeView.didAppear()

        val mraid = ads.nextFlightForSlot("spread-4")!!
        assertEquals("mraid-hello", mraid.ad.identifier)
        val mraidView = AdView(activity).apply { configure(mraid) {} }
        val webView = await("MRAID view") { mraidView.getChildAt(0) as? WebView }
        // The WebView loads the ad's local index page, and mraid.js sits next to it in the ad's
        // folder.
        assertEquals(mraid.ad.localIndexURL, await("MRAID page") { shadowOf(webView).lastLoadedUrl })
        assertTrue(File(mraid.ad.dir, "mraid.js").isFile)
        assertNull(ads.nextFlightForSlot("article-bottom")) // no ad for this slot: the selector chooses none

        nativeView.didDisappear()
        uploadTime()
        val impression = await("upload") { server.events.firstOrNull() }
        assertEquals("[\"impression\"]", impression["name"].toString())
        // The uploaded event carries the same token the SDK hands out.
        assertEquals(token(), impression["richieUserToken"]!!.jsonPrimitive.content)
    }

    @Test
    fun aPackageOfTheWrongSizeIsDroppedAndAnAdLeftOutOfTheIndexIsDeleted() {
        // "short" expects a size of 10 bytes, which the package does not match, so it is not kept.
        // "stale" is given 0 and loads.
        ads.loadAdInternal("short", URL(server.baseUrl + "ads/packages/native-sale.zip"), 10, adsDir)
        ads.loadAdInternal("stale", URL(server.baseUrl + "ads/packages/mraid-hello.zip"), 0, adsDir)
        await("loads") { true.takeUnless { ads.isLoadingAdInternal("short", adsDir) || ads.isLoadingAdInternal("stale", adsDir) } }
        assertFalse(ads.hasLoadedAdInternal("short", adsDir))
        assertTrue(ads.hasLoadedAdInternal("stale", adsDir))

        ads.setUsesSlotAdsInternal()
        await("slot ads") { true.takeUnless { ads.isDownloadingSlotAds() } }
        // After the slot index downloads, "stale" is deleted because the index does not list it,
        // while an ad the index lists is loaded.
        assertFalse(ads.hasLoadedAdInternal("stale", adsDir))
        assertTrue(ads.hasLoadedAdInternal("mraid-hello", adsDir))
    }

    @Test
    fun aFailedDownloadAlsoEndsTheLoadThatWaitedForTheSameUrl() {
        val failed = mutableListOf<String>()
        ads.addPersistentListener(object : PersistentListener {
            override fun onLoadStarted(identifier: String, containerDir: File) {}
            override fun onLocalCopyStarted(identifier: String, containerDir: File) {}
            override fun onDownloadStarted(identifier: String, containerDir: File) {}
            override fun onDownloadProgress(identifier: String, containerDir: File, bytesDownloaded: Long, downloadTotalBytes: Long) {}
            override fun onLoaded(identifier: String, containerDir: File) {}
            override fun onLoadFailed(identifier: String, containerDir: File) { failed += identifier }
        })
        val missing = URL(server.baseUrl + "ads/packages/missing.zip")
        ads.loadAdInternal("first", missing, 0, adsDir)
        ads.loadAdInternal("second", missing, 0, adsDir) // deferred until the first download ends
        // The second load fails too, so the failure of the single download reaches both loads.
        await("second failure") { failed.takeIf { "second" in it } }
        assertFalse(ads.hasLoadedAdInternal("second", adsDir))
    }

    @Test
    fun anAdScriptRequestWithoutOptionsIsSent() {
        var result: String? = null
        val request = JSONObject().put("url", server.baseUrl + "ads/mraid/v1/mraid.js")
        // The request has a URL and no options.
        MraidNativeRequest(URLDownloadQueue("test", activity)).handleNativeRequest(request) { result = it }
        // The HTTP status is nested under "response" in the JSON answer.
        assertEquals(200, JSONObject(await("response") { result }).getJSONObject("response").getInt("status"))
    }

    @Test
    fun anUploadAnswered401DropsTheEventsAndFetchesANewToken() {
        ads.addAnalyticsEventInternal("usage", JSONArray().put("opened"), null)
        val first = token()
        // After this the server answers uploads with 401.
        server.revokeTokens()
        uploadTime()
        // A second issued token shows that the SDK fetched a new one after the 401.
        await("new token") { server.issuedTokens.getOrNull(1) }
        val second = token()
        assertNotEquals(first, second)
        // The event rejected with 401 is dropped rather than sent again.
        assertTrue(server.events.isEmpty())

        ads.addAnalyticsEventInternal("usage", JSONArray().put("closed"), null)
        uploadTime()
        val event = await("upload") { server.events.firstOrNull() }
        // The uploaded name array holds the event name followed by its values.
        assertEquals("[\"usage\",\"closed\"]", event["name"].toString())
        assertEquals(second, event["richieUserToken"]!!.jsonPrimitive.content)
    }
}
