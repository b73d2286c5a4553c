/*
 * Entry point of the editions library: construction wires the ad manager, networking, appconfig
 * storage, cover provider and disk usage provider, and registers the single instance in
 * EditionsHolder. Calling initialize runs a one-time setup that refreshes the appconfig, removes
 * old JSON catalogs, builds the database-backed providers, the ad manager, the reader
 * configuration, the analytics sinks and the issue downloader, and then completes isInitCompleted.
 * updateFeed waits on that signal, so feed updates run only after a successful init. The public
 * lateinit providers are assigned only inside that setup, so they must not be read before
 * initialize reports success.
 */
package fi.selbenix.editions

import android.app.Application
import android.content.ContentValues
import android.content.Context
import android.content.SharedPreferences
import android.net.ConnectivityManager
import fi.selbenix.ads.AdManager
import fi.selbenix.ads.createAdManager
import fi.selbenix.ads.setUsesSlotAdsInternal
import fi.selbenix.common.ApplicationLifecycle
import fi.selbenix.common.CoroutineContexts
import fi.selbenix.common.ExecutorPool
import fi.selbenix.common.Log
import fi.selbenix.common.Scopes
import fi.selbenix.common.StorageOption
import fi.selbenix.common.UiThreadExecutor
import fi.selbenix.common.UpdatableUiTokenProvider
import fi.selbenix.common.UserAgent
import fi.selbenix.common.analytics.ExternalValueProviderImpl
import fi.selbenix.common.analytics.EventWriter
import fi.selbenix.common.analytics.http.HttpAnalyticsConfiguration
import fi.selbenix.common.analytics.http.HttpEventLogger
import fi.selbenix.common.appconfig.AppconfigStore
import fi.selbenix.common.appconfig.EditionsConfig
import fi.selbenix.common.coroutines.launchWithOuterScope
import fi.selbenix.common.coroutines.withOuterScopeContext
import fi.selbenix.common.interfaces.AppdataNetworking
import fi.selbenix.common.interfaces.IUrlDownloadQueue
import fi.selbenix.common.interfaces.UrlDownloadFactory
import fi.selbenix.common.networking.AppdataNetworkingImpl
import fi.selbenix.common.networking.NetworkStateProvider
import fi.selbenix.common.promise.ProviderSingleWrapper
import fi.selbenix.common.rx.setUndeliverableExceptionHandler
import fi.selbenix.common.rx.subscribeBy
import fi.selbenix.common.shared.TokenProvider
import fi.selbenix.common.sharedstate.SharedStateStorage
import fi.selbenix.common.urldownload.URLDownloadQueue
import fi.selbenix.common.utils.display
import fi.selbenix.common.utils.isInternetConnectionAvailable
import fi.selbenix.common.utils.legacyPreferences
import fi.selbenix.common.utils.RichieErrorReporting
import fi.selbenix.editions.internal.AppConfigUpdater
import fi.selbenix.editions.internal.EditionCoverProviderImpl
import fi.selbenix.editions.internal.EditionUpdater
import fi.selbenix.editions.internal.EditionsDiskUsageProviderImpl
import fi.selbenix.editions.internal.KeepInCachePolicy
import fi.selbenix.editions.internal.OnDiskEditionsUpdater
import fi.selbenix.editions.internal.ads.EpaperAdPlacementMode
import fi.selbenix.editions.internal.ads.getEpaperAdPlacementMode
import fi.selbenix.editions.internal.event.AnalyticsEventWriter
import fi.selbenix.editions.internal.event.DummyListener
import fi.selbenix.editions.internal.event.HttpEventLoggerWrapper
import fi.selbenix.editions.internal.event.MultiEventWriter
import fi.selbenix.editions.internal.EventSink
import fi.selbenix.editions.internal.io.OnDiskEditionsProvider
import fi.selbenix.editions.internal.provider.EditionsDatabaseListProvider
import fi.selbenix.editions.internal.service.IssueDownloader
import fi.selbenix.editions.internal.util.AdsPrivateApi
import fi.selbenix.editions.internal.util.DataStorage
import fi.selbenix.editions.internal.util.EditionExternalEventBroadcaster
import fi.selbenix.editions.internal.entitlements.DownloadInfoProvider
import fi.selbenix.editions.internal.DownloadedEditionsManagerImpl
import fi.selbenix.editions.internal.DownloadedEditionsProviderImpl
import fi.selbenix.editions.internal.EditionPresenterImpl
import fi.selbenix.editions.internal.EditionProductsProviderImpl
import fi.selbenix.editions.internal.EditionProviderImpl
import fi.selbenix.editions.reader.EditionsReader
import fi.selbenix.editions.reader.bookmarks.BookmarksGateway
import fi.selbenix.editions.reader.editions.CrosswordsConfig
import fi.selbenix.editions.reader.editions.EditionsReaderConfiguration
import fi.selbenix.editions.reader.model.VariantConfigurator
import fi.selbenix.rxjava.Single
import fi.selbenix.rxjava.subjects.SingleSubject
import java.util.UUID
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope

/**
 * Only one instance may exist per process: the constructor throws an AssertionError once
 * EditionsHolder holds an instance. When adManager is null, an AdManager that already exists is
 * reused, and otherwise one is created during init from the appconfig's adsIdentifier.
 */
public class Editions constructor(
    private val appId: String,
    tokenProvider: TokenProvider,
    private val analyticsListener: AnalyticsListener?,
    private val context: Context,
    adManager: AdManager?,
    private var configuration: EditionsConfiguration = EditionsConfiguration(),
    appdataNetworking: AppdataNetworking? = null,
    private val bookmarksGateway: BookmarksGateway? = null,
) {

    /**
     * Null when the application context is not an Application; ad manager creation during init
     * then fails, and the connectivity check reports a connection as available.
     */
    private val application = context.applicationContext as? Application
    private val fsBackgroundExecutor = ExecutorPool.fsExecutor
    private val mainThreadExecutor = UiThreadExecutor
    /**
     * Completed exactly once, at the end of a successful performInit; initialize returns true at
     * once when it has a value, and updateFeed subscribes to it to wait.
     */
    private val isInitCompleted = SingleSubject.create<Unit>()
    /**
     * Filled later than the objects that receive it: the presenter and the downloaded-editions
     * manager get these wrappers before the issue downloader is set at the end of init.
     */
    private val adManagerProvider = ProviderSingleWrapper<AdManager>()
    private val issueDownloaderProvider = ProviderSingleWrapper<IssueDownloader>()
    private val externalEventBroadcaster = EditionExternalEventBroadcaster(context)
    /**
     * Holds the init that is currently running, so overlapping initialize calls share one result;
     * doFinally in performInit clears it.
     */
    private var initSubject: SingleSubject<Boolean>? = null

    /**
     * Read once at construction, which is why setConfiguration only warns when the storage
     * location changes.
     */
    private val storageLocation: StorageOption = configuration.storageLocation
    /**
     * Wrapped so that updateTokenProvider can swap the underlying provider without rebuilding the
     * objects that were given this wrapper, such as DownloadInfoProvider.
     */
    private val tokenProvider: UpdatableUiTokenProvider = UpdatableUiTokenProvider(tokenProvider)

    private val applicationLifecycle: ApplicationLifecycle
    private val applicationLifecycleListener = object : ApplicationLifecycle.Callbacks {
        override fun onAppToForeground() {
        }

        // Flushes queued analytics when the app goes to the background; before init finishes the
        // writer is null and nothing happens.
        override fun onAppToBackground() {
            analyticsEventWriter?.logPendingEvents()
        }
    }

    /**
     * Falls back to the AdManager's networking, or a new [AppdataNetworkingImpl], when none is
     * passed to the constructor.
     */
    private val appdataNetworking: AppdataNetworking

    private val preferences: SharedPreferences
    private val appconfigStore: AppconfigStore<EditionsConfig>
    private val appConfigUpdater: AppConfigUpdater<EditionsConfig>
    public val editionCoverProvider: EditionCoverProvider
    public val editionsDiskUsageProvider: EditionsDiskUsageProvider

    /**
     * This and the public lateinit properties below are assigned only in performInit; reading them
     * earlier throws UninitializedPropertyAccessException.
     */
    private lateinit var onDiskEditionsProvider: OnDiskEditionsProvider

    public lateinit var downloadedEditionsManager: DownloadedEditionsManager
        private set
    public lateinit var downloadedEditionsProvider: DownloadedEditionsProvider
        private set
    private lateinit var editionUpdater: EditionUpdater
    public lateinit var editionPresenter: EditionPresenter
        private set
    public lateinit var editionProductsProvider: EditionProductsProvider
        private set
    public lateinit var editionProvider: EditionProvider
        private set
    private lateinit var onDiskEditionsUpdater: OnDiskEditionsUpdater

    /**
     * Set during init and read by the background callback to flush pending events.
     */
    private var analyticsEventWriter: AnalyticsEventWriter? = null

    init {
        setUndeliverableExceptionHandler()
        // The check runs before anything is built, and the instance is stored only as the last
        // step of init, so a constructor that throws part-way does not block a later attempt.
        if (EditionsHolder.instance != null) {
            throw AssertionError("Only one instance of Editions can be created during the lifetime of the hosting application")
        }
        // An explicitly passed AdManager wins; the pre-existing instance is the fallback and logs
        // a warning.
        if (adManager != null) {
            adManagerProvider.set(adManager)
        } else {
            AdsPrivateApi.adManagerInstance()?.let { preExistingInstance ->
                Log.warn { "Using existing AdManager instance. You should pass the existing instance in the constructor." }
                adManagerProvider.set(preExistingInstance)
            }
        }
        applicationLifecycle = ApplicationLifecycle(applicationLifecycleListener)
        // Networking is chosen in this order: the constructor argument, the AdManager's
        // networking, then a fresh AppdataNetworkingImpl.
        this.appdataNetworking = appdataNetworking ?: adManagerProvider.get()?.let {
            AdsPrivateApi.appdataNetworking(it)
        } ?: AppdataNetworkingImpl(context)

        preferences = legacyPreferences(context)
        // The appconfig uses its own preferences file, shared by the store and the updater.
        val appconfigPreferences = context.getSharedPreferences("richie-editions-appconfig", Context.MODE_PRIVATE)
        appconfigStore = AppconfigStore(EditionsConfig.serializer(), appconfigPreferences)
        // The networking object must implement both UrlDownloadFactory and IUrlDownloadQueue;
        // these casts, and the later ones, throw ClassCastException otherwise.
        appConfigUpdater = AppConfigUpdater(
            context, appId,
            (this.appdataNetworking as UrlDownloadFactory),
            (this.appdataNetworking as IUrlDownloadQueue),
            appconfigStore,
            appconfigPreferences,
            NetworkStateProvider(context)
        )

        // Returns true when the ConnectivityManager cannot be obtained, so the cover provider
        // treats the device as online.
        val isInternetConnectionAvailable = {
            (application?.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager)?.run {
                isInternetConnectionAvailable(this)
            } ?: true
        }

        // prepare snapshots the ids of downloaded editions, and keepInCache answers from that
        // snapshot, returning false until prepare has run. prepare reads
        // downloadedEditionsProvider, so it depends on init having completed.
        val keepInCachePolicy = object : KeepInCachePolicy {
            private var downloadedEditions: Collection<UUID>? = null
            override fun prepare() {
                downloadedEditions = downloadedEditionsProvider.downloadedEditions().map { editionFromDisk -> editionFromDisk.edition.id }
            }

            override fun keepInCache(id: UUID): Boolean = downloadedEditions?.contains(id) ?: false
        }

        editionCoverProvider =
            EditionCoverProviderImpl(
                this.appdataNetworking as IUrlDownloadQueue,
                this.context,
                isInternetConnectionAvailable,
                keepInCachePolicy
            )
        editionsDiskUsageProvider =
            EditionsDiskUsageProviderImpl(
                context,
                storageLocation,
                mainThreadExecutor,
                fsBackgroundExecutor
            )

        // Registered last, so only a fully built instance is visible through the holder.
        EditionsHolder.instance = this
    }

    /**
     * Replaces the stored configuration, but storageLocation keeps the value captured at
     * construction.
     */
    public fun setConfiguration(configuration: EditionsConfiguration) {
        if (this.configuration.storageLocation != configuration.storageLocation) {
            Log.warn { "Changing the storage location takes effect after restarting the host app." }
        }

        this.configuration = configuration
    }

    /**
     * Updates the token provider's instance.
     */
    public fun updateTokenProvider(tokenProvider: TokenProvider) {
        // Takes effect for every consumer that holds the wrapping UpdatableUiTokenProvider.
        this.tokenProvider.tokenProvider = tokenProvider
    }

    /**
     * Must be called at least once before [updateFeed] is called.
     *
     * Performs the following actions:
     * - fetch up-to-date appconfig (if changed) and persist it
     * - delete catalogs from prior versions
     */
    public fun initialize(completion: (succeeded: Boolean) -> Unit) {
        // Once init has succeeded, later calls report success without touching the network.
        if (isInitCompleted.hasValue()) {
            completion(true)
            return
        }
        // The completion receives false from any failure branch in performInit and true only after
        // every component is built.
        performInit().subscribeBy(onSuccess = { completion(it) })
    }

    /**
     * The update runs only after isInitCompleted emits; if init never succeeds, this completion is
     * not invoked.
     */
    public fun updateFeed(completion: (succeeded: Boolean) -> Unit) {
        isInitCompleted.subscribeBy(onSuccess = {
            editionUpdater.updateEditions {
                completion(it)
            }
        })
    }

    /**
     * An empty set is passed through to the broadcaster as the close request.
     */
    public fun closeEditionReader() {
        closeEditionReaderWithUuids(emptySet())
    }

    /**
     * Builds all components after an appconfig refresh and emits true on success or false on any
     * failure. A concurrent caller receives the same in-flight Single.
     */
    private fun performInit(): Single<Boolean> {
        initSubject?.let { subject ->
            return subject
        }

        val subject = SingleSubject.create<Boolean>()

        // Init continues whether or not the appconfig changed, using whatever appconfig is stored
        // afterwards.
        appConfigUpdater.updateAppConfig { isAppConfigUpdated ->
            val exceptionHandler = CoroutineExceptionHandler { _, exception ->
                RichieErrorReporting.addBreadcrumb("Editions init failed with an exception: " + exception)
                // Any exception thrown inside the launched block is reported here and turns the
                // init result into false, leaving isInitCompleted unset.
                RichieErrorReporting.sendErrorReport(exception)
                subject.onSuccess(false)
            }
            // The scope runs on the main context; the file system work inside is moved to the fs
            // context by deleteJsonCatalogs.
            val scope = CoroutineScope(CoroutineContexts.main + exceptionHandler)
            scope.launchWithOuterScope {
                val appConfig = appconfigStore.appconfig
                // Without a stored appconfig nothing can be built, so init fails before any
                // provider is created.
                if (appConfig == null) {
                    RichieErrorReporting.addBreadcrumb("Editions initialization: Failed to get appconfig.")
                    subject.onSuccess(false)
                    return@launchWithOuterScope
                }

                // Delete json feeds if they exist
                deleteJsonCatalogs()

                // Create the database provider
                val databaseProvider = configureEditionsListProvider(appConfig, appdataNetworking)
                // A null result means a missing URL template, a missing org list, or no usable
                // database directory.
                if (databaseProvider == null) {
                    RichieErrorReporting.addBreadcrumb("Editions initialization: Failed to create editions catalog provider.")
                    subject.onSuccess(false)
                    return@launchWithOuterScope
                }
                // Built first because OnDiskEditionsProvider takes it as a dependency.
                editionProvider = EditionProviderImpl(databaseProvider)

                onDiskEditionsProvider =
                    OnDiskEditionsProvider(
                        context,
                        UiThreadExecutor,
                        ExecutorPool.fsExecutor,
                        storageLocation,
                        editionProvider
                    )
                // The updater, product provider and downloaded-editions provider share the same
                // database provider and on-disk provider.
                editionUpdater = EditionUpdater(databaseProvider, onDiskEditionsProvider)
                editionProductsProvider = EditionProductsProviderImpl(databaseProvider)
                downloadedEditionsProvider = DownloadedEditionsProviderImpl(onDiskEditionsProvider)
                editionPresenter =
                    EditionPresenterImpl(
                        context,
                        onDiskEditionsProvider,
                        downloadedEditionsProvider,
                        issueDownloaderProvider
                    )
                downloadedEditionsManager =
                    DownloadedEditionsManagerImpl(
                        context,
                        downloadedEditionsProvider,
                        mainThreadExecutor,
                        adManagerProvider,
                        issueDownloaderProvider
                    )

                // OnDiskEditionsUpdater needs the concrete implementations, so these casts rely on
                // the two objects built just above.
                val internalDownloadedEditionsManager =
                    downloadedEditionsManager as DownloadedEditionsManagerImpl
                val internalEditionPresenter = editionPresenter as EditionPresenterImpl
                // Receives closeEditionReaderWithUuids as a callback, so it can ask the reader to
                // close specific editions.
                onDiskEditionsUpdater =
                    OnDiskEditionsUpdater(
                        databaseProvider,
                        onDiskEditionsProvider,
                        internalDownloadedEditionsManager,
                        internalEditionPresenter,
                        ::closeEditionReaderWithUuids
                    )

                // The cache is purged only when the provider is the concrete implementation, which
                // the constructor always assigns.
                if (editionCoverProvider is EditionCoverProviderImpl) {
                    editionCoverProvider.purgeCache()
                }

                // Loads on-disk state now that every consumer of onDiskEditionsProvider exists.
                onDiskEditionsProvider.refresh()

                // If no AdManager exists yet, one is created from the appconfig's adsIdentifier,
                // stored in the wrapper and marked as using slot ads; without an identifier init
                // fails here.
                var adManager = adManagerProvider.get()
                if (adManager == null) adManager = application?.let {
                    appConfig.adsIdentifier?.let { id ->
                        createAdManager(
                            application, id, storageLocation, appdataNetworking
                        ).also { adManagerProvider.set(it) }
                            .apply { setUsesSlotAdsInternal() }
                    } ?: run {
                        RichieErrorReporting.addBreadcrumb("Editions initialization: richieAppId not found in appconfig, if you have an AdManager instance pass it to the Editions constructor.")
                        subject.onSuccess(false)
                        return@launchWithOuterScope
                    }
                }

                // Still null only when application is null, since the branch above either sets a
                // manager or returns.
                if (adManager == null) {
                    RichieErrorReporting.addBreadcrumb("Editions initialization: could not create AdManager instance due to missing Application instance.")
                    subject.onSuccess(false)
                    return@launchWithOuterScope
                }

                // Crosswords and the editions reader default to disabled when the appconfig leaves
                // them unset.
                configureMaggio(
                    getEpaperAdPlacementMode(appConfig.epaperAdPlacementMode),
                    CrosswordsConfig(
                        appConfig.enableCrosswords ?: false,
                        appConfig.crosswordsInteractiveRemindersLimit
                    ),
                    appConfig.enableEditionsReader ?: false,
                    adManager,
                    bookmarksGateway
                )

                // Supplies the appconfig's key and iv to the downloader, either of which may be
                // null, and always reports non-debug.
                val configProvider =
                    object : IssueDownloader.ConfigProvider {
                        override fun dataEncryptionKey(): String? = appConfig.key

                        override fun dataEncryptionIv(): String? = appConfig.iv

                        override fun isDebug(): Boolean = false
                    }

                // Every download and processing callback is a no-op; events reach analytics
                // through eventWriter.
                val eventListener =
                    object : IssueDownloader.EventListener {
                        override fun onDownloadBegan(issueValues: ContentValues) {}

                        override fun onDownloadResumed(issueValues: ContentValues) {}

                        override fun onDownloadCompleted(issueValues: ContentValues, duration: Long) {}

                        override fun onDownloadCancelled(issueValues: ContentValues) {}

                        override fun onDownloadFailed(issueValues: ContentValues) {}

                        override fun onProcessingCompleted(issueValues: ContentValues) {}

                        override fun onProcessingResumed(issueValues: ContentValues) {}

                        override fun onProcessingStopped(issueValues: ContentValues) {}

                        override fun onDownloadedIssueIsReadyToRead(issueValues: ContentValues) {}
                    }

                // Variants are ordered by what this device supports, and requests use the
                // swappable token provider.
                val editionsDownloadInfoProvider =
                    DownloadInfoProvider(
                        appConfig.editionsIssueMetadataUrl,
                        appdataNetworking,
                        tokenProvider,
                        VariantConfigurator.buildPrioritizedSupportedVariantsList(context)
                    )

                // A set of writers that starts with the host's listener, or DummyListener when
                // none was given.
                val sinks =
                    mutableSetOf<EventWriter>(
                        EventSink(analyticsListener ?: DummyListener())
                    )

                // An HTTP logger is added only when the appconfig carries an analytics
                // configuration.
                httpEventLogger(appConfig.analyticsConfig)?.let { externalEventLogger ->
                    sinks.add(HttpEventLoggerWrapper(externalEventLogger))
                }

                // Pageview duration is included only when the appconfig value is exactly true;
                // null counts as false.
                val eventWriter =
                    AnalyticsEventWriter(
                        (appConfig.analyticsIncludePageviewDuration == true),
                        MultiEventWriter(sinks)
                    ).also { analyticsEventWriter = it }

                // Download errors are ignored by this handler.
                val errorHandler = IssueDownloader.ErrorHandler { _, _ -> }

                val maggioConfigurator = IssueDownloader.MaggioConfigurator {}
                val issueDownloader =
                    IssueDownloader(
                        context,
                        storageLocation,
                        configProvider,
                        eventListener,
                        errorHandler,
                        maggioConfigurator,
                        onDiskEditionsProvider,
                        editionsDownloadInfoProvider,
                        eventWriter
                    )
                // The downloader is set before isInitCompleted emits, so updateFeed callers and
                // the presenter can reach it once they are released.
                issueDownloaderProvider.set(issueDownloader)
                // Marks init as done for later initialize and updateFeed calls, then reports true
                // to the current waiters.
                isInitCompleted.onSuccess(Unit)
                subject.onSuccess(true)
            }
        }
        // Stored so that a second initialize call made while this one is running reuses it.
        initSubject = subject

        // The shared subject is cleared when the returned Single terminates, so an initialize
        // after a failure starts a fresh attempt.
        return subject.doFinally { initSubject = null }
    }

    /**
     * Broadcasts a close event to the edition reader for the given edition UUIDs.
     */
    private fun closeEditionReaderWithUuids(editionsUuids: Set<UUID>) {
        // The broadcast is dispatched on the main scope, so callers from any thread can request a
        // close.
        Scopes.main.launchWithOuterScope {
            externalEventBroadcaster.sendCloseEdition(editionsUuids)
        }
    }

    /**
     * Configures the EditionsReader singleton with the ad manager, display and reader flags, then
     * attaches the host's bookmarks gateway, which may be null.
     */
    private fun configureMaggio(
        epaperAdPlacementMode: EpaperAdPlacementMode,
        crosswordsConfig: CrosswordsConfig,
        enableEditionsReader: Boolean,
        adManager: AdManager,
        bookmarksGateway: BookmarksGateway?,
    ) {
        // display(context) is force-unwrapped, so a null display throws, and inside init that
        // turns the result into false.
        EditionsReader.configureInstance(
            adManager,
            display(context)!!,
            context,
        )
        // Dynamic ad placement is enabled only for the DYNAMIC mode; every other mode passes
        // false.
        EditionsReader.getInstance().setEditionsReaderConfiguration(
            EditionsReaderConfiguration(
                enableEditionsReader,
                crosswordsConfig,
                epaperAdPlacementMode === EpaperAdPlacementMode.DYNAMIC
            )
        )
        EditionsReader.getInstance().setBookmarksGateway(bookmarksGateway)
    }

    private fun configureEditionsListProvider(
        appConfig: EditionsConfig,
        appdataNetworking: AppdataNetworking
    ): EditionsDatabaseListProvider? {
        val editionsIssueListUrlTemplate = appConfig.editionsIssueListUrlTemplate ?: return null
        val editionsOrgs = appConfig.editionsOrgs ?: return null
        val databaseDir = DataStorage.catalogDatabaseDir(context, storageLocation)?.absolutePath ?: return null
        val databaseUrl = editionsIssueListUrlTemplate.replace(".json", ".sqlite3")

        return EditionsDatabaseListProvider(
            databaseDir,
            databaseUrl,
            editionsOrgs.toList(),
            appdataNetworking as IUrlDownloadQueue,
        )
    }

    /**
     * Returns null when no analytics configuration is given. Otherwise it creates a logger with
     * its own download queue and a user agent that falls back to "unknown", then starts a session
     * at once.
     */
    private fun httpEventLogger(analyticsConfiguration: HttpAnalyticsConfiguration?): HttpEventLogger? {
        return analyticsConfiguration?.let {
            HttpEventLogger(
                it,
                URLDownloadQueue("Editions event logger queue", context),
                UserAgent.getUserAgent(context) ?: "unknown",
                SharedStateStorage(),
                ExternalValueProviderImpl
            ).apply {
                // onCreate runs before startSession, which is the order the logger is set up in
                // here.
                onCreate(context)
                startSession()
            }
        }
    }

    /**
     * On the fs context, deletes every file in the issues JSON file's parent directory whose name
     * ends with "issues.json", so both "issues.json" and "old-issues.json" are removed. Any
     * exception is swallowed, so a failed cleanup never stops init.
     */
    private suspend fun deleteJsonCatalogs() = withOuterScopeContext(CoroutineContexts.fs) {
        try {
            DataStorage.issuesJsonFile(context, storageLocation)?.parentFile?.listFiles()?.forEach { file ->
                if (file.name.endsWith("issues.json")) {
                    file.delete()
                }
            }
        } catch (ignored: Exception) {
            // no-op
        }
    }
}
