/*
 * These Robolectric tests call the React Native module that MainApplication registers as
 * AlmaRapRichie, the same way JavaScript calls it, against a local editions backend. One server,
 * made by Richie.server(), is shared by every test in the class. Before each test, newProcess uses
 * reflection to clear the static SDK entry, the ad manager and the Editions holder, so every test
 * starts as a fresh app. Most tests then call ready() before anything else. Promise results come
 * back through call as a Result. Events the module emits are read back by name through
 * Richie.events, and idleUntil waits for conditions on them.
 */
package fi.seltemex.rap.richie

import android.app.Activity
import android.content.Context
import android.net.ConnectivityManager
import androidx.test.core.app.ApplicationProvider
import fi.garvaria.garvaria.MainApplication
import fi.garvaria.garvaria.start.Richie
import fi.garvaria.garvaria.start.call
import fi.garvaria.garvaria.start.idleUntil
import fi.selbenix.ads.AdManager
import fi.selbenix.booklibraryui.BookLibraryController
import fi.selbenix.common.appconfig.AdsConfig
import fi.selbenix.common.appconfig.AppconfigStore
import fi.selbenix.common.appconfig.EditionsConfig
import fi.selbenix.common.shared.TokenProvider
import fi.selbenix.editions.Edition
import fi.selbenix.editions.EditionsHolder
import fi.selbenix.editions.internal.EditionPresenterImpl
import fi.selbenix.editions.reader.IssueReadingActivity
import fi.selbenix.editions.reader.editions.EditionsReaderActivity
import fi.selbenix.editions.reader.editions.ReadingProgressStore
import java.io.File
import java.net.URL
import java.nio.file.Files
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone
import java.util.UUID
import kotlin.coroutines.Continuation
import kotlin.coroutines.EmptyCoroutineContext
import kotlin.coroutines.startCoroutine
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import servers.EditionsServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/** The AlmaRapRichie module as JavaScript reaches it (registered by MainApplication), against the SDK backend replacement. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AlmaRapRichieTest {
    private val app = ApplicationProvider.getApplicationContext<MainApplication>()
    /**
     * The module is looked up from the host on every access instead of being kept in a field.
     */
    private val module get() = app.reactNativeHost.nativeModules["AlmaRapRichie"] as AlmaRapRichieModule
    /**
     * The free edition downloads without a token; the paid one needs server.signIn()'s token to
     * succeed.
     */
    private val free = "7c1e9a52-3f0b-4d8e-9a61-2b5c7d4e8f01"
    private val paid = "0d4b6f3a-8e2c-4a71-b5d9-6c1f2e3a4b02"

    companion object {
        /**
         * lazy in the companion starts the server once for the whole class, the first time
         * newProcess reads it.
         */
        val server by lazy { Richie.server() }
    }

    /** Each test is a fresh start of the app: the SDK's entry and its one Editions are forgotten, as in a new process. */
    @Before
    fun newProcess() {
        // Points the SDK at the shared server; the MDF test later points it at a server of its
        // own.
        System.setProperty("TEST_RUNNER_SERVER_URL", server.baseUrl)
        // Clears the SDK entry's private factory, the ad manager's INSTANCE and the Editions
        // holder, so the next initialize builds all of them again, as a new process would.
        fi.selbenix.Richie::class.java.getDeclaredField("factory").apply { isAccessible = true }.set(fi.selbenix.Richie, null)
        AdManager::class.java.getDeclaredField("INSTANCE").apply { isAccessible = true }.set(null, null)
        EditionsHolder.instance = null
        Richie.grantInstallPermissions(app)
    }

    private fun events(name: String) = Richie.events(app, name)

    /**
     * Initialize resolves with null and the first feed update with true; the later calls depend on
     * the feed being there.
     */
    private fun ready() {
        assertEquals(null, call { module.initialize("garvaria", it) }.getOrThrow())
        assertEquals(true, call { module.updateFeed(it) }.getOrThrow())
    }

    /** Downloads an edition, answering each token request with [token]; the edition's download events' types. */
    private fun download(uuid: String, token: String? = null): List<Any?> {
        // Counts the token requests already emitted, so only new ones get an answer. Each pass
        // waits until the download ends or another request comes, then answers it with
        // provideToken. With no token it stops at the first request. It returns the edition's
        // event types in order, such as started, inProgress, inProgress, finished, which callers
        // reduce with distinct.
        var answered = events("authToken").size
        module.startToDownloadEdition(uuid)
        val ended = { events("download").any { it["uuid"] == uuid && it["type"] in listOf("finished", "failed") } }
        while (!ended()) {
            idleUntil { ended() || events("authToken").size > answered }
            if (ended() || token == null) break
            answered++
            module.provideToken(token)
        }
        return events("download").filter { it["uuid"] == uuid }.map { it["type"] }
    }

    /**
     * The date and the count go to the module as Doubles, the type its methods take, and the
     * result is cut down to the titles in the order the module gives them.
     */
    private fun editions(tag: String, before: String, count: Int = 10) =
        (call { module.getEditions(tag, date(before).toDouble(), count.toDouble(), it) }.getOrThrow() as List<*>).map { (it as Map<*, *>)["title"] }

    /**
     * XXX accepts the trailing Z, so each ISO string is read as a UTC instant and turned into
     * epoch milliseconds.
     */
    private fun date(iso: String) = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX", Locale.ROOT).apply { timeZone = TimeZone.getTimeZone("GMT") }.parse(iso)!!.time

    @Test
    fun initializeResolvesAfterTheAppConfigAndATokenRequestIsAnsweredByProvideToken() {
        ready()
        // Initialize has fetched the app config for the garvaria app before it resolved.
        assertTrue(server.requests.any { it.startsWith("/appconfig/garvaria/android.json") })
        assertEquals(listOf("started", "inProgress", "finished"), download(paid, server.signIn()).distinct())
        // The first token request the SDK makes for the paid edition gives the reason NO_TOKEN.
        assertEquals("NO_TOKEN", events("authToken").last()["reason"])
    }

    @Test
    fun aPaidEditionWithoutATokenTheServerIssuedFails() {
        ready()
        // The server does not accept "not-issued", so the SDK asks a second time with
        // NO_ENTITLEMENTS and the download then fails.
        assertEquals(listOf("started", "failed"), download(paid, "not-issued").distinct())
        assertEquals(listOf("NO_TOKEN", "NO_ENTITLEMENTS"), events("authToken").map { it["reason"] })
    }

    @Test
    fun updateFeedDownloadsTheCatalogThenDiffsAndFallsBackToTheWholeCatalogWhenTheHashDoesNotMatch() {
        ready()
        val catalog = File(app.filesDir, "editions/catalog/garvaria.sqlite3")
        // With no catalog on disk yet, the first feed downloads the whole catalog database.
        assertTrue(catalog.isFile && server.requests.last() == "/editions/catalog/garvaria.sqlite3?")
        fun publish(uuid: String, name: String) = server.publish("garvaria", Json.parseToJsonElement("""{"uuid": "$uuid", "name": "$name",
            "product_tag": "garvaria", "product_name": "Garvaria", "published_at": "2026-12-03T04:00:00Z", "free": true, "pages": ["1.png"]}""").jsonObject)
        publish("a1b2c3d4-0000-4000-8000-000000000001", "Extra")
        assertEquals(true, call { module.updateFeed(it) }.getOrThrow())
        // Once a catalog is on disk, the next update asks for a diff, and the new edition becomes
        // the newest title before that date.
        assertTrue(server.requests.last().startsWith("/editions/catalog/garvaria.sqlite3/diff/"))
        assertEquals("Extra", editions("garvaria", "2026-12-04T00:00:00Z").first())

        // Changing issues_hash makes the diff request name a hash the server cannot match, so the
        // SDK downloads the whole catalog again, as the two last requests show.
        android.database.sqlite.SQLiteDatabase.openDatabase(catalog.path, null, 0).use { it.execSQL("UPDATE meta SET value = 'elsewhere' WHERE key = 'issues_hash'") }
        publish("a1b2c3d4-0000-4000-8000-000000000001", "Extra, corrected")
        assertEquals(true, call { module.updateFeed(it) }.getOrThrow())
        assertEquals(listOf("/editions/catalog/garvaria.sqlite3/diff/elsewhere?generation=2", "/editions/catalog/garvaria.sqlite3?"), server.requests.takeLast(2))
        assertEquals("Extra, corrected", editions("garvaria", "2026-12-04T00:00:00Z").first())
        // The server is shared by the whole class, so the published edition is withdrawn again to
        // keep the catalog the same for the other tests.
        server.withdraw("garvaria", "a1b2c3d4-0000-4000-8000-000000000001")
    }

    @Test
    fun productsAndEditionsComeFromTheCatalog() {
        assertEquals(null, call { module.initialize("garvaria", it) }.getOrThrow())
        // No catalog has been downloaded before the first feed, so there are no products.
        assertEquals(emptyMap<Any, Any>(), call { module.getProducts(it) }.getOrThrow()) // no catalog before the first feed
        assertEquals(true, call { module.updateFeed(it) }.getOrThrow())
        val products = call { module.getProducts(it) }.getOrThrow() as Map<*, *>
        assertEquals(mapOf("garvaria" to "Garvaria", "garvaria/sunnuntai" to "Garvaria Sunnuntai"), products.mapValues { (it.value as Map<*, *>)["displayName"] })
        assertEquals(listOf("Garvaria 1.12.2026"), editions("garvaria", "2026-12-02T04:00:00Z"))
        // The default count of 10 would list more; with count 1 only the newest edition published
        // before the date is returned.
        assertEquals(listOf("Garvaria 2.12.2026"), editions("garvaria", "2026-12-31T00:00:00Z", count = 1))
        assertEquals(listOf("Sunnuntai 29.11.2026"), editions("garvaria/sunnuntai", "2026-12-31T00:00:00Z"))
    }

    @Test
    fun coverUrisAreFilesAtTheAskedSizeCachedUntilTheCacheIsCleared() {
        ready()
        // The promise resolves with a file URL whose path is the cached image.
        val uri = call { module.fetchCoverUri(free, 300.0, 400.0, it) }.getOrThrow() as String
        val file = File(URL(uri).path)
        assertEquals(300 to 400, android.graphics.BitmapFactory.decodeFile(file.path).let { it.width to it.height })
        // Cover requests so far, for comparison after the later fetches.
        val asked = server.requests.count { it.startsWith("/editions/covers/") }
        assertEquals(uri, call { module.fetchCoverUri(free, 300.0, 400.0, it) }.getOrThrow())
        // another size of the cover the SDK already holds
        val second = call { module.fetchCoverUri(free, 150.0, 300.0, it) }.getOrThrow() as String
        assertEquals(150 to 200, android.graphics.BitmapFactory.decodeFile(URL(second).path).let { it.width to it.height })
        // A cache limit of 1 makes the next fetch evict the first cover file.
        module.configureCoverCache(1.0, 60_000.0)
        call { module.fetchCoverUri(free, 150.0, 200.0, it) }.getOrThrow()
        assertFalse(file.exists())
        module.clearCoverCache()
        assertEquals(emptyList<File>(), File(app.cacheDir, "AlmaRapRichie/covers").listFiles()!!.toList())
        // None of the later sizes asked the server for the 300-wide cover again.
        assertEquals(asked, server.requests.count { it.startsWith("/editions/covers/") && "width=300" in it })
        // A box of zero width is rejected with this error.
        assertEquals("COVER_IMAGE_ERROR: INVALID_BOUNDING_BOX", call { module.fetchCoverUri(free, 0.0, 400.0, it) }.exceptionOrNull()?.message)
    }

    @Test
    fun downloadEventsThenDownloadedEditionsListedAndDeleted() {
        ready()
        assertEquals(listOf("started", "inProgress", "finished"), download(free).distinct())
        assertEquals(listOf("finished"), download(paid, server.signIn()).takeLast(1))
        fun downloaded() = (call { module.getAllDownloadedEditions(it) }.getOrThrow() as List<*>).map { (it as Map<*, *>)["uuid"] }.toSet()
        assertEquals(setOf(free, paid), downloaded())
        call { module.deleteDownloadedEdition(free, it) }.getOrThrow()
        assertEquals(setOf(paid), downloaded())
        // Deleting an edition also removes its folder under the files directory.
        assertFalse(File(app.filesDir, "editions/issues/$free").exists())
        call { module.deleteAllDownloadedEditions(it) }.getOrThrow()
        assertEquals(emptySet<Any>(), downloaded())
    }

    @Test
    fun aSecondDownloadOfAnEditionThatIsDownloadingEndsAtOnce() {
        ready()
        // Gets the Edition object from the SDK's provider so its presenter can be called directly,
        // without going through the module.
        val editions = EditionsHolder.instance!!
        var edition: Edition? = null
        editions.editionProvider.edition(UUID.fromString(free)) { edition = it }
        idleUntil { edition != null }
        // The module's download must have begun, shown by its first event, before the second
        // request is made.
        module.startToDownloadEdition(free)
        idleUntil { events("download").any { it["uuid"] == free } }
        var outcome: Result<Unit>? = null
        // The presenter's suspend download runs in a bare coroutine, and its Result is caught in
        // outcome.
        suspend { (editions.editionPresenter as EditionPresenterImpl).downloadEdition(edition!!) }
            .startCoroutine(Continuation(EmptyCoroutineContext) { outcome = it })
        idleUntil { outcome != null }
        assertEquals("Edition $free is already being downloaded", outcome?.exceptionOrNull()?.message)
    }

    @Test
    fun anEditionWhoseSavedStateCannotBeLoadedIsDownloadedAgainAndOpens() {
        ready()
        download(free)
        // A second newProcess and ready() stand for restarting the app with the edition on disk.
        newProcess()
        ready()
        // The saved state is replaced by text that cannot be parsed, yet opening still resolves
        // with null.
        File(app.filesDir, "editions/issues/$free/state.json").writeText("not json")
        assertEquals(null, call { module.openEdition(free, it) }.getOrThrow())
    }

    /** Opens the downloaded edition at page 2 as JavaScript does and starts the reader the app config chooses: it stays
     *  open, and its analytics reach JavaScript: the reading begins, at page 2 with that page's analytics id. */
    private fun openAtPage2(uuid: String): Activity {
        // The page number from JavaScript starts at 1, so page 2 is stored as index 1.
        assertEquals(null, call { module.openEditionAtPage(uuid, 2.0, it) }.getOrThrow())
        assertEquals(1, ReadingProgressStore(app).currentPageIndex(UUID.fromString(uuid)))
        val intent = shadowOf(app).nextStartedActivity
        @Suppress("UNCHECKED_CAST")
        val reader = Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<Activity>, intent).setup().get()
        // The two first analytics events are the start of reading and the move to page 2.
        idleUntil { events("analytics").size >= 2 }
        assertFalse(reader.isFinishing)
        val (began, navigated) = events("analytics").map { it["type"] to it["data"] as Map<*, *> }
        assertEquals("EVENT_DID_BEGIN_READING", began.first)
        assertEquals(uuid, began.second["IssueGuid"])
        // The start event must carry no field whose value is the text "null".
        assertFalse("null" in began.second.values)
        assertEquals("EVENT_DID_NAVIGATE_TO_PAGE", navigated.first)
        assertEquals("2 page-2", "${navigated.second["IssuePageNumber"]} ${navigated.second["PageAnalyticsID"]}")
        return reader
    }

    @Test
    fun openEditionStartsTheConfiguredReaderAtThePageAndReadingEmitsAnalytics() {
        ready()
        // Opening fails until the edition has been downloaded.
        assertEquals("OPEN_ERROR: EDITION_NOT_DOWNLOADED", call { module.openEdition(free, it) }.exceptionOrNull()?.message)
        download(free)
        assertTrue(openAtPage2(free) is IssueReadingActivity)
    }

    @Test
    fun withTheEditionsReaderEnabledAnMdfEditionOpensInTheComposeReader() {
        // The stub data is copied to a temporary folder so that enabling the Compose reader in the
        // app config leaves the shared server's files as they are.
        val data = Files.createTempDirectory("editions").toFile().also { File("stubs/servers/editions").copyRecursively(it, true) }
        File(data, "apps/garvaria.json").apply { writeText(readText().replace("\"enable_editions_reader\": false", "\"enable_editions_reader\": true")) }
        // use closes this server when the block ends; the SDK is pointed at it for this test only.
        EditionsServer(data).use { server ->
            System.setProperty("TEST_RUNNER_SERVER_URL", server.baseUrl)
            val mdf = "a1b2c3d4-0000-4000-8000-000000000002"
            server.publish("garvaria", Json.parseToJsonElement("""{"uuid": "$mdf", "name": "MDF", "product_tag": "garvaria",
                "product_name": "Garvaria", "published_at": "2026-12-03T04:00:00Z", "free": true, "mdf": true, "pages": ["1.png", "2.png", "3.png"]}""").jsonObject)
            ready()
            assertEquals("finished", download(mdf).last())
            // An MDF edition is fetched from its md path.
            assertTrue(server.requests.any { it.startsWith("/editions/issues/$mdf/md/") })
            assertTrue(openAtPage2(mdf) is EditionsReaderActivity)
        }
    }

    @Test
    fun offlineWithTheConfigOfAnEarlierStartInitializeResolves() {
        // Saves the server's config into both stores as an earlier start would have left it, then
        // removes the active network.
        val config = URL("${server.baseUrl}appconfig/garvaria/android.json").readText()
        AppconfigStore(AdsConfig.serializer(), app.getSharedPreferences("richie-sdk-appconfig", Context.MODE_PRIVATE)).setAppConfig(config)
        AppconfigStore(EditionsConfig.serializer(), app.getSharedPreferences("richie-editions-appconfig", Context.MODE_PRIVATE)).setAppConfig(config)
        val manager = app.getSystemService(ConnectivityManager::class.java)
        val network = manager.activeNetworkInfo
        shadowOf(manager).setActiveNetworkInfo(null)
        val configs = { server.requests.count { it.startsWith("/appconfig/") } }
        val asked = configs()
        assertEquals(null, call { module.initialize("garvaria", it) }.getOrThrow())
        // Offline, initialize resolves with the saved config and makes no new config request.
        assertEquals(asked, configs())
        shadowOf(manager).setActiveNetworkInfo(network)
        assertEquals(true, call { module.updateFeed(it) }.getOrThrow())
        // Once the network is back, the feed updates and the editions are listed newest first.
        assertEquals(listOf("Garvaria 2.12.2026", "Garvaria 1.12.2026"), editions("garvaria", "2026-12-31T00:00:00Z"))
    }

    @Test
    fun richieAnswersTheAdManagerAndTheBookLibrary() {
        ready()
        var ads: AdManager? = null
        var books: BookLibraryController? = null
        fi.selbenix.Richie.ads { ads = it }
        // The token provider has no token and completes every request with null.
        fi.selbenix.Richie.books(object : TokenProvider {
            override val hasToken = false
            override fun token(reason: TokenProvider.RequestReason, trigger: TokenProvider.TokenRequestTrigger, completion: (String?) -> Unit) = completion(null)
        }) { books = it }
        idleUntil { ads != null && books != null }
        // The book library gets the same ad manager instance that the ads call returns, along with
        // an Editions context.
        assertTrue(ads === books!!.adManager && books!!.editionsContext != null)
    }
}
