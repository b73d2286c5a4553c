/*
 * Lazily builds and caches the SDK's shared objects (an ad manager, an Editions instance and a
 * book library controller) on top of an app configuration that is downloaded once per factory.
 * Each public method first checks its cached Deferred. If none is cached, it starts a job on
 * Scopes.main through asyncWithOuterScope and stores it, so later callers await the same result.
 * The steps form a chain: the appconfig feeds the ad manager, the ad manager feeds Editions, and
 * both feed the book library. When a step fails, its Deferred field is cleared, so a later call
 * retries instead of awaiting the failed job.
 */
package fi.selbenix

import android.content.Context
import fi.selbenix.ads.AdManager
import fi.selbenix.ads.createAdManager
import fi.selbenix.ads.setUsesSlotAdsInternal
import fi.selbenix.booklibraryui.BindingOverrideAdapterFactory
import fi.selbenix.booklibraryui.BookLibraryController
import fi.selbenix.booklibraryui.BookOpening
import fi.selbenix.booklibraryui.CategoryListIconProvider
import fi.selbenix.booklibraryui.analytics.BooksAnalyticsEventListener
import fi.selbenix.booklibraryui.analytics.EditionsEventLogger
import fi.selbenix.booklibraryui.binding.DataBindingValueProvider
import fi.selbenix.booklibraryui.library.EditionsBooksContext
import fi.selbenix.booklibraryui.library.EditionsInitToken
import fi.selbenix.common.Log
import fi.selbenix.common.Scopes
import fi.selbenix.common.StorageOption
import fi.selbenix.common.appconfig.AdsConfig
import fi.selbenix.common.appconfig.AppconfigDownload
import fi.selbenix.common.appconfig.AppconfigStore
import fi.selbenix.common.appconfig.SdkConfig
import fi.selbenix.common.appconfig.UrlProvider
import fi.selbenix.common.coroutines.asyncWithOuterScope
import fi.selbenix.common.networking.AppdataNetworkingImpl
import fi.selbenix.common.networking.NetworkStateProvider
import fi.selbenix.common.shared.TokenProvider
import fi.selbenix.editions.AnalyticsListener
import fi.selbenix.editions.Editions
import fi.selbenix.editions.EditionsConfiguration
import fi.selbenix.editions.reader.bookmarks.BookmarksGateway
import kotlinx.coroutines.Deferred
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.coroutines.suspendCoroutine

/**
 * storageLocation is used only as the ad manager's data directory location. richieAppIdentifier
 * builds the appconfig URL and is passed on to Editions and BookLibraryController.
 */
class SdkFactory(
    private val richieAppIdentifier: String,
    context: Context,
    private val storageLocation: StorageOption = StorageOption.INTERNAL
) {

    /**
     * Keeps the application context, so this long-lived cache does not hold on to a shorter-lived
     * context such as an Activity.
     */
    private val context = context.applicationContext
    /**
     * This one preferences file backs both the appconfig store and the downloader.
     */
    private val preferences = this.context.getSharedPreferences("richie-sdk-appconfig", Context.MODE_PRIVATE)
    internal val appconfigStore = AppconfigStore(AdsConfig.serializer(), preferences)
    /**
     * The same networking object serves as download factory and download queue, and it is shared
     * with the ad manager, Editions and the book library.
     */
    private val appdataNetworking = AppdataNetworkingImpl(this.context)
    private val appconfigDownload = AppconfigDownload(
        url = UrlProvider.appConfigUrl(this.context, this.richieAppIdentifier),
        downloadFactory = this.appdataNetworking,
        downloadQueue = this.appdataNetworking,
        appconfigStore = this.appconfigStore,
        preferences = preferences,
        networkStateProvider = NetworkStateProvider(context)
    )

    /**
     * A null job means the step has not been started yet or its last attempt failed and was
     * cleared.
     */
    private var adsJob: Deferred<AdManager>? = null
    private var editionsInitJob: Deferred<Editions>? = null
    private var booksJob: Deferred<BookLibraryController>? = null
    private var appconfigDownloadJob: Deferred<SdkConfig>? = null

    // region Public API

    suspend fun adManager(): AdManager {
        // Copied into a local so the nullable var property can be smart-cast.
        val adsJob = adsJob
        if (adsJob != null) {
            return adsJob.await()
        }
        // The job is stored before it is awaited. A caller arriving while this one is suspended
        // then awaits the same job instead of starting a second one.
        this.adsJob = Scopes.main.asyncWithOuterScope {
            try {
                val appconfig = appconfig()
                createAdManager(appconfig)
            } catch (e: Exception) {
                // Clearing the field lets the next call retry. The rethrow still fails every
                // caller currently awaiting this job.
                this@SdkFactory.adsJob = null
                throw e
            }
        }
        return this.adsJob!!.await()
    }

    suspend fun editions(tokenProvider: TokenProvider, analyticsListener: AnalyticsListener?, configuration: EditionsConfiguration, bookmarksGateway: BookmarksGateway?): Editions {
        val editionsInit = editionsInitJob
        if (editionsInit != null) return editionsInit.await()

        // Editions needs an AdManager, so this call may also trigger the appconfig download.
        val adManager = this.adManager()
        // Another call may have started Editions creation while this one awaited AdManager.
        editionsInitJob?.let { return it.await() }
        // createEditions stores editionsInitJob, which later calls will await.
        return createEditions(adManager, tokenProvider, analyticsListener, configuration, bookmarksGateway)
    }

    suspend fun books(
        tokenProvider: TokenProvider,
        analyticsListener: AnalyticsListener?,
        configuration: EditionsConfiguration,
        bookOpening: BookOpening? = null,
        categoryListIconProvider: CategoryListIconProvider? = null,
        bindingOverrideAdapterFactory: BindingOverrideAdapterFactory? = null,
        fontProvider: DataBindingValueProvider.Fonts? = null,
        colorProvider: DataBindingValueProvider.Colors? = null,
        analyticsEventListener: BooksAnalyticsEventListener? = null,
        extraCompositions: Collection<String> = listOf()
    ): BookLibraryController {
        val books = booksJob
        if (books != null) {
            return books.await()
        }

        // The same store-then-await pattern as adManager, with the Deferred cleared on failure.
        this.booksJob = Scopes.main.asyncWithOuterScope {
            try {
                val adManager = adManager()
                val editions = try {
                    // Passes no bookmarks gateway. An Editions failure is only logged, and the
                    // library is then built without an Editions context.
                    editions(tokenProvider, analyticsListener, configuration, null)
                } catch (e: Throwable) {
                    Log.warn(e)
                    null
                }
                // Null when Editions failed, in which case the controller gets no Editions
                // context.
                val editionsContext = editions?.let {
                    EditionsBooksContext(
                        it, EditionsInitToken.completed(),
                        (analyticsListener as? EditionsEventLogger) ?: EditionsEventLogger(adManager)
                    )
                }

                BookLibraryController(
                    context,
                    richieAppIdentifier,
                    extraCompositions,
                    adManager,
                    tokenProvider,
                    editionsContext,
                    bookOpening,
                    categoryListIconProvider,
                    bindingOverrideAdapterFactory,
                    fontProvider,
                    colorProvider,
                    appdataNetworking,
                    analyticsEventListener
                )
            } catch (e: Exception) {
                this@SdkFactory.booksJob = null
                throw e
            }
        }
        return this.booksJob!!.await()
    }

    // endregion
    // region Private implementation

    private suspend fun appconfig(): SdkConfig {
        val appconfigDownloadJob = appconfigDownloadJob
        if (appconfigDownloadJob != null) {
            return appconfigDownloadJob.await()
        }

        this.appconfigDownloadJob = Scopes.main.asyncWithOuterScope {
            // suspendCoroutine bridges the callback-based download into the Deferred.
            suspendCoroutine { continuation ->
                this@SdkFactory.appconfigDownload.download {
                    // The callback carries no result. Success is judged only by whether the store
                    // holds a config once the callback runs.
                    val config = this@SdkFactory.appconfigStore.appconfig
                    if (config != null) {
                        continuation.resume(config)
                    } else {
                        // Cleared before resuming with the exception, so the next appconfig() call
                        // starts a fresh download.
                        this@SdkFactory.appconfigDownloadJob = null
                        continuation.resumeWithException(Exception("Could not get appconfig"))
                    }
                }
            }
        }

        return this.appconfigDownloadJob!!.await()
    }

    private fun createAdManager(appconfig: SdkConfig): AdManager {
        // A config without an ads identifier fails here. The exception is caught in adManager's
        // job, which clears adsJob.
        val adManagerIdentifier = appconfig.adsIdentifier ?: throw Exception("Richie app identifier not found in config")
        val adManager = createAdManager(
            context = this.context,
            applicationIdentifier = adManagerIdentifier,
            dataDirLocation = this.storageLocation,
            appdataNetworking = this.appdataNetworking
        )
        // Applied before returning, so every AdManager this factory hands out has it set.
        adManager.setUsesSlotAdsInternal()
        return adManager
    }

    private suspend fun createEditions(
        adManager: AdManager,
        tokenProvider: TokenProvider,
        analyticsListener: AnalyticsListener?,
        configuration: EditionsConfiguration,
        bookmarksGateway: BookmarksGateway?
    ): Editions {
        // A new Editions object is built whenever no init job is cached. It is only returned once
        // initialize reports success.
        val editions = Editions(
            this.richieAppIdentifier,
            tokenProvider,
            analyticsListener,
            context,
            adManager,
            configuration,
            appdataNetworking = this.appdataNetworking,
            bookmarksGateway = bookmarksGateway
        )

        this.editionsInitJob = Scopes.main.asyncWithOuterScope {
            // Wraps the callback-style initialize in a coroutine. Success resumes with the
            // Editions instance.
            suspendCoroutine<Editions> {  continuation ->
                editions.initialize { success ->
                    if (success) {
                        continuation.resume(editions)
                    } else {
                        // On failure the job is cleared, so a later editions() call builds and
                        // initializes a new Editions.
                        this@SdkFactory.editionsInitJob = null
                        continuation.resumeWithException(Exception("Could not initialize Editions"))
                    }
                }
            }
        }

        return this.editionsInitJob!!.await()
    }

    // endregion
}
