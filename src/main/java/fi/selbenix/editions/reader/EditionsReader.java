/*
 * Sets up and holds the single reader instance that owns the shared rendering, caching, download
 * and ad services, and tracks the open issue presentations with their analytics. configureInstance
 * must run once on the main thread before getInstance, and it builds every collaborator in the
 * constructor. Library issues are created, loaded on a single file-system executor with the
 * outcome posted back to the main thread, and deleted through the instance. Each presentation gets
 * a random identifier that maps to an IssuePresentationInfo, whose analytics facade logs a
 * breadcrumb for most events and forwards every event to the client listeners registered on it.
 */
package fi.selbenix.editions.reader;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.view.Display;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import fi.selbenix.ads.AdManager;
import fi.selbenix.ads.InternalAccessor;
import fi.selbenix.common.Assertions;
import fi.selbenix.common.Helpers;
import fi.selbenix.common.KeyValueStore;
import fi.selbenix.common.Log;
import fi.selbenix.common.NormalClock;
import fi.selbenix.common.interfaces.AppdataNetworking;
import fi.selbenix.common.interfaces.UrlDownloadFactory;
import fi.selbenix.common.urldownload.URLDownloadQueue;
import fi.selbenix.common.utils.RichieErrorReporting;
import fi.selbenix.editions.reader.bookmarks.BookmarksGateway;
import fi.selbenix.editions.reader.cache.ImageCache;
import fi.selbenix.editions.reader.cache.ImageCacheManager;
import fi.selbenix.editions.reader.editions.CrosswordsConfig;
import fi.selbenix.editions.reader.editions.EditionsReaderConfiguration;
import fi.selbenix.editions.reader.loading.Factory;
import fi.selbenix.editions.reader.model.Issue;
import fi.selbenix.editions.reader.model.view.DisplayEnvironment;
import fi.selbenix.editions.reader.model.view.IssueViewModel;
import fi.selbenix.editions.reader.rendering.ImageRenderQueue;
import fi.selbenix.editions.reader.rendering.IssueRenderingLifecycle;
import fi.selbenix.editions.reader.rendering.RuleEngine;
import fi.selbenix.editions.reader.util.DisplayResolution;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class EditionsReader
{
    /**
     * Per-presentation state for one issue view model: a generated identifier, an optional product
     * tag and the client analytics listeners that the facade fans events out to.
     */
    public static class IssuePresentationInfo
    {
        /**
         * Client listeners in registration order; the facade walks this list on every event, so a
         * listener added after the facade was built still receives later events. Adding or
         * removing listeners from inside a callback would make the for-each loop throw
         * ConcurrentModificationException.
         */
        @NonNull
        private final List<AnalyticsListener> mClientAnalyticsListeners = new ArrayList<>();
        @NonNull
        private final IssueViewModel mIssue;
        /**
         * Analytics info that the facade hands to client listeners in place of the info it
         * receives, so clients always see this presentation's issue and tag.
         */
        @NonNull
        private final AnalyticsListener.AnalyticsInfo mAnalyticsInfo;
        /**
         * Null until insertNewPresentationInfo assigns a UUID; a non-null value makes a second
         * insertion throw.
         */
        @Nullable
        private String mIdentifier;
        /**
         * Created lazily by getAnalyticsListener and then reused, so every caller gets the same
         * facade object.
         */
        @Nullable
        private AnalyticsListener mAnalyticsListenerFacade;
        @Nullable
        private String mProductTag;

        IssuePresentationInfo(@NonNull IssueViewModel issue)
        {
            mIssue = issue;
            // The getters read mIssue and mProductTag at call time, so a tag set after
            // construction, or changed later, shows up in the next event.
            mAnalyticsInfo = new AnalyticsListener.AnalyticsInfo() {
                @NonNull
                @Override
                public String getIssueID() {
                    return mIssue.getID();
                }
                @NonNull
                @Override
                public String getIssueTitle() {
                    return mIssue.getTitle();
                }
                @NonNull
                @Override
                public String getProductName() {
                    return mIssue.getProductName();
                }
                @Nullable
                @Override
                public String getProductTag() {
                    return mProductTag;
                }
            };
        }

        @Nullable
        public String getIdentifier()
        {
            return mIdentifier;
        }

        /**
         * Package-private so that only insertNewPresentationInfo, which also registers the info in
         * the map, sets the identifier.
         */
        void setIdentifier(@NonNull String identifier)
        {
            mIdentifier = identifier;
        }

        @Nullable
        public String getProductTag()
        {
            return mProductTag;
        }

        public void setProductTag(@Nullable String productTag)
        {
            mProductTag = productTag;
        }

        @NonNull
        public IssueViewModel getIssue()
        {
            return mIssue;
        }

        void addAnalyticsListener(@NonNull AnalyticsListener listener)
        {
            mClientAnalyticsListeners.add(listener);
        }

        void removeAnalyticsListeners() {
            mClientAnalyticsListeners.clear();
        }

        /**
         * Builds the facade on first call. Each callback first records a breadcrumb with the issue
         * title and product tag, then calls the same method on each client listener in list order.
         * With no client listeners, the breadcrumb is the only effect.
         */
        @NonNull
        public AnalyticsListener getAnalyticsListener()
        {
            if (mAnalyticsListenerFacade == null) {
                mAnalyticsListenerFacade = new AnalyticsListener() {
                    @Override
                    public void onNavigatedToPage(@NonNull Activity activity, @NonNull AnalyticsInfo analyticsInfo,
                                                  int currentIssuePageIndex, int currentIssuePageNumber,
                                                  int currentIssuePageCount,
                                                  String currentSpreadID, String currentSpreadTitle,
                                                  String currentSpreadPageIDs, String currentSpreadPageTitles,
                                                  String adViewIDs, String adViewTitles)
                    {
                        // The page number, page count, issue title and product tag are joined into
                        // one breadcrumb string; a null tag appears as the text null.
                        RichieErrorReporting.INSTANCE.addBreadcrumb("Edition navigated to page " + currentIssuePageNumber + ", issue page count: " + currentIssuePageCount + ", issue title: '" + mIssue.getTitle() + "', product tag: '" + mProductTag + "'");
                        for (AnalyticsListener listener : mClientAnalyticsListeners) {
                            listener.onNavigatedToPage(activity, mAnalyticsInfo,
                                    currentIssuePageIndex, currentIssuePageNumber, currentIssuePageCount,
                                    currentSpreadID, currentSpreadTitle, currentSpreadPageIDs,
                                    currentSpreadPageTitles, adViewIDs, adViewTitles);
                        }
                    }

                    @Override
                    public void onDidStartFillingCrossword(@NonNull AnalyticsInfo analyticsInfo,
                                                           int currentIssuePageIndex, int currentIssuePageNumber,
                                                           String currentSpreadID, String currentSpreadTitle,
                                                           String currentSpreadPageIDs, String currentSpreadPageTitles)
                    {
                        RichieErrorReporting.INSTANCE.addBreadcrumb("Edition started filling crossword " + currentIssuePageNumber + ", issue title: '" + mIssue.getTitle() + "', product tag: '" + mProductTag + "'");
                        for (AnalyticsListener listener : mClientAnalyticsListeners) {
                            listener.onDidStartFillingCrossword(mAnalyticsInfo,
                                    currentIssuePageIndex, currentIssuePageNumber,
                                    currentSpreadID, currentSpreadTitle, currentSpreadPageIDs,
                                    currentSpreadPageTitles);
                        }
                    }

                    @Override
                    public void onNavigatedToThumbnailGrid(@NonNull AnalyticsInfo analyticsInfo,
                                                           String currentIssuePageIndices, String thumbnailIndices)
                    {
                        RichieErrorReporting.INSTANCE.addBreadcrumb("Edition opened thumbnail grid, issue title: '" + mIssue.getTitle() + "', product tag: '" + mProductTag + "'");
                        for (AnalyticsListener listener : mClientAnalyticsListeners) {
                            listener.onNavigatedToThumbnailGrid(mAnalyticsInfo, currentIssuePageIndices,
                                    thumbnailIndices);
                        }
                    }

                    @Override
                    public void onOpenedTOC(@NonNull AnalyticsInfo analyticsInfo, String sourceRect)
                    {
                        RichieErrorReporting.INSTANCE.addBreadcrumb("Edition opened TOC, issue title: '" + mIssue.getTitle() + "', product tag: '" + mProductTag + "'");
                        for (AnalyticsListener listener : mClientAnalyticsListeners) {
                            // The two TOC callbacks pass on the analyticsInfo they receive, while
                            // the other callbacks substitute mAnalyticsInfo.
                            listener.onOpenedTOC(analyticsInfo, sourceRect);
                        }
                    }

                    @Override
                    public void onClosedTOC(@NonNull AnalyticsInfo analyticsInfo, String sourceRect)
                    {
                        RichieErrorReporting.INSTANCE.addBreadcrumb("Edition closed TOC, issue title: '" + mIssue.getTitle() + "', product tag: '" + mProductTag + "'");
                        for (AnalyticsListener listener : mClientAnalyticsListeners) {
                            listener.onClosedTOC(analyticsInfo, sourceRect);
                        }
                    }

                    @Override
                    public void onRotated(@NonNull AnalyticsInfo analyticsInfo, String newOrientation)
                    {
                        RichieErrorReporting.INSTANCE.addBreadcrumb("Edition rotated, issue title: '" + mIssue.getTitle() + "', product tag: '" + mProductTag + "'");
                        for (AnalyticsListener listener : mClientAnalyticsListeners) {
                            listener.onRotated(mAnalyticsInfo, newOrientation);
                        }
                    }

                    @Override
                    public void onIssueReadingActivityDestroy(@NonNull AnalyticsInfo analyticsInfo)
                    {
                        RichieErrorReporting.INSTANCE.addBreadcrumb("Edition destroyed reader, issue title: '" + mIssue.getTitle() + "', product tag: '" + mProductTag + "'");
                        for (AnalyticsListener listener : mClientAnalyticsListeners) {
                            listener.onIssueReadingActivityDestroy(mAnalyticsInfo);
                        }
                    }

                    @Override
                    public void onLinkClicked(@NonNull AnalyticsInfo analyticsInfo, String fromRect,
                                              String toURLString)
                    {
                        RichieErrorReporting.INSTANCE.addBreadcrumb("Edition clicked link, issue title: '" + mIssue.getTitle() + "', product tag: '" + mProductTag + "'");
                        for (AnalyticsListener listener : mClientAnalyticsListeners) {
                            listener.onLinkClicked(mAnalyticsInfo, fromRect, toURLString);
                        }
                    }

                    @Override
                    public void onDidStartReading(@NonNull AnalyticsInfo analyticsInfo)
                    {
                        // This event only forwards to client listeners and records no breadcrumb.
                        for (AnalyticsListener listener : mClientAnalyticsListeners) {
                            listener.onDidStartReading(mAnalyticsInfo);
                        }
                    }
                };
            }
            return mAnalyticsListenerFacade;
        }
    }

    /**
     * Set only by configureInstance and cleared by invalidateInstance; getInstance throws while it
     * is null.
     */
    private static EditionsReader INSTANCE = null;

    // Global key-value store shared by all readers.
    private static KeyValueStore mKeyValueStore;

    public static final String KEY_SPREAD_SELECTION_COLOR = "MaggioSpreadSelectionColor";
    public static final String EDITIONS_READER_ISSUE_PRESENTATION_IDENTIFIER_KEY = "MaggioReaderIssuePresentationIdentifier";
    public static final String KEY_LAST_PAGE_INDEX = "lastPageIndex.";
    public static final String ANALYTICS_PRODUCT_TAG = "ProductTag";

    public static final String EXTRA_UUIDS_TO_CLOSE = "uuids_to_close";
    public static final String ACTION_CLOSE_EDITION = "close_edition";

    @NonNull private final ImageCacheManager mImageCacheManager;
    @NonNull private final ImageRenderQueue mImageRenderQueue;
    @NonNull private final RuleEngine mRuleEngine;
    @NonNull private final AdManager mAdManager;
    @NonNull private final Factory mFactory;
    @NonNull private final TarKeyStore mTarKeyStore;
    /**
     * The executor that configureInstance creates has a single thread, so metadata loads queued by
     * loadLibraryIssue run one after another in call order.
     */
    @NonNull private final Executor mFileSystemExecutor;
    @Nullable private BookmarksGateway mBookmarksGateway;
    /**
     * Starts as the default built in the constructor; each library issue is handed the
     * configuration current at its creation, so a later replacement does not change the reference
     * already passed to existing issues.
     */
    @NonNull private EditionsReaderConfiguration mEditionsReaderConfiguration;
    /**
     * Maps the UUID identifiers from insertNewPresentationInfo to their infos; entries stay until
     * deletePresentationInfo removes them.
     */
    @NonNull private final HashMap<String, IssuePresentationInfo> mIssuePresentationInfoMap;

    /**
     * Checks the thread and permissions before building anything, so a failed check throws
     * IllegalStateException, leaves INSTANCE null and lets a later configureInstance call try
     * again.
     */
    private EditionsReader(@NonNull AdManager adManager, @NonNull Executor fileSystemExecutor, @Nullable Display display, @NonNull Context context, @NonNull UrlDownloadFactory urlDownloadFactory, @NonNull TarKeyStore tarKeyStore)
    {
        System.out.println("Editions version 202505005");
        Assertions.assertMainThread();
        // Default configuration in place until setEditionsReaderConfiguration replaces it.
        mEditionsReaderConfiguration = new EditionsReaderConfiguration(false, new CrosswordsConfig(false, null), false);

        // Both permissions are required; whichever is missing first decides the message of the
        // exception.
        if (context.checkCallingOrSelfPermission("android.permission.INTERNET") != PackageManager.PERMISSION_GRANTED) {
            throw new IllegalStateException("Editions Reader requires permission 'android.permission.INTERNET'.");
        }

        if (context.checkCallingOrSelfPermission("android.permission.ACCESS_NETWORK_STATE") != PackageManager.PERMISSION_GRANTED) {
            throw new IllegalStateException("Editions Reader requires permission 'android.permission.ACCESS_NETWORK_STATE'.");
        }

        long memoryMax = Runtime.getRuntime().maxMemory();
        DisplayResolution displayResolution = new DisplayResolution(display, context);
        int pxWidth = displayResolution.portraitScreenWidth;
        int pxHeight = displayResolution.portraitScreenHeight;
        int pxLandscapeWidth = displayResolution.landscapeScreenWidth;
        int pxLandscapeHeight = displayResolution.landscapeScreenHeight;
        // A device counts as low-memory when the maximum heap is under 256 MiB, for example a
        // maxMemory of 201326592 bytes gives 192 MiB and so true. CANVAS uses this flag to limit
        // the size of the largest bitmaps.
        EditionsReaderGlobals.CANVAS.setDeviceInfo(memoryMax / 1024 / 1024 < 256, displayResolution);

        // The portrait and landscape pixel sizes, the heap limit and the device DPI are handed to
        // Issue once here, before any issue is created through this instance.
        Issue.configure(new DisplayEnvironment(pxWidth, pxHeight, pxLandscapeWidth, pxLandscapeHeight, memoryMax, Helpers.getDeviceDpi(context)));

        mAdManager = adManager;
        InternalAccessor.setUsesSlotAdsInternal(adManager);

        mFileSystemExecutor = fileSystemExecutor;

        // Cache classes 1 and 2 are set up here with their given fractions; getImageCache looks up
        // a cache by the same class number.
        mImageCacheManager = new ImageCacheManager(2);
        mImageCacheManager.setUpCache(1, 0.05f);
        mImageCacheManager.setUpCache(2, 0.1f);

        mRuleEngine = new RuleEngine();

        URLDownloadQueue downloadQueue = new URLDownloadQueue("fi.selbenix.editions.downloadQueue", context, urlDownloadFactory);

        // The factory shares this instance's rule engine, ad manager, file-system executor and key
        // store, along with a download queue that is not kept in a field.
        mFactory = new Factory(mRuleEngine, adManager, downloadQueue, fileSystemExecutor, tarKeyStore);

        mImageRenderQueue = new ImageRenderQueue(context, mRuleEngine, Helpers.getDisplayDpiScaleCeiled(context));
        mIssuePresentationInfoMap = new HashMap<>();

        mTarKeyStore = tarKeyStore;
    }

    /**
     * Fails fast instead of returning null, so callers must have run configureInstance first or
     * check isInstanceConfigured.
     */
    @NonNull
    public static EditionsReader getInstance()
    {
        if (INSTANCE == null) {
            throw new IllegalStateException("Instance not configured");
        }
        return INSTANCE;
    }

    public static boolean isInstanceConfigured()
    {
        return INSTANCE != null;
    }

    /**
     * Repeated calls only record a breadcrumb and keep the first instance, so arguments passed on
     * later calls are ignored. It must run on the main thread, because the constructor asserts
     * this.
     */
    public static void configureInstance(@NonNull AdManager adManager, @Nullable Display display, @NonNull Context context)
    {
        if (INSTANCE != null) {
            RichieErrorReporting.INSTANCE.addBreadcrumb("Editions Reader instance already configured");
            return;
        }

        // A fresh single-thread executor is built only on the path that goes on to construct the
        // instance, and it serves all file-system work for issues.
        ExecutorService executor = Executors.newSingleThreadExecutor();

        AppdataNetworking appdataNetworking = AdsPrivateApi.getAppdataNetworking(adManager);

        TarKeyStore tarKeyStore = TarKeyStore.Companion.invoke(context);
        INSTANCE = new EditionsReader(adManager, executor, display, context, appdataNetworking, tarKeyStore);
    }

    @NonNull
    private static File getGlobalParametersStoreFile(@NonNull Context context)
    {
        return new File(context.getCacheDir(), "maggio-globalparameters.json");
    }

    /**
     * Synchronized lazy creation of one store for the whole process, backed by a JSON file in the
     * cache directory. The context only matters on the first call, since later calls return the
     * stored instance.
     */
    public static synchronized KeyValueStore getGlobalKeyValueStore(@NonNull Context context)
    {
        if (mKeyValueStore == null) {
            mKeyValueStore = new KeyValueStore(getGlobalParametersStoreFile(context), Executors.newSingleThreadExecutor(), new NormalClock());
        }

        return mKeyValueStore;
    }

    /**
     * Clears the singleton so that a following configureInstance builds a new instance; objects
     * already holding the old instance keep it.
     */
    static void invalidateInstance() {
        INSTANCE = null;
    }

    /**
     * Builds an issue on the calling thread without loading metadata. An empty ID throws
     * IllegalArgumentException. When a rendering lifecycle exists for the ID, it is registered
     * with the rule engine at once, unlike loadLibraryIssue, which registers only after metadata
     * loads.
     */
    public LibraryIssue createLibraryIssue(@NonNull String issueID, @NonNull File contentPath)
    {
        if (issueID.length() == 0) {
            throw new IllegalArgumentException("IssueID must not be null or empty");
        }
        IssueRenderingLifecycle renderingLifecycle = IssueRenderingLifecycle.create(issueID);
        if (renderingLifecycle != null) {
            mRuleEngine.addRenderingLifecycleListener(renderingLifecycle);
        }
        return new LibraryIssue(issueID, contentPath, mAdManager, mFactory, mFileSystemExecutor, renderingLifecycle, mEditionsReaderConfiguration, mTarKeyStore);
    }

    /**
     * Callbacks for loadLibraryIssue; exactly one of them is called per load, on the main thread.
     */
    public interface LibraryIssueAdditionListener
    {
        void onLoadedLibraryIssue(@NonNull EditionsReader editionsReader, @NonNull LibraryIssue libraryIssue, @NonNull File metadataPath);
        void onFailedLoadingLibraryIssue(@NonNull EditionsReader editionsReader, @NonNull String issueID, @NonNull File metadataPath, @NonNull Exception error);
    }

    /**
     * Runs the metadata load on the file-system executor, then posts the outcome to the main
     * thread through a Handler on the main looper. On success the lifecycle is registered and the
     * listener gets the issue; on failure the issue is shut down and the listener gets the error.
     * Files on disk are not deleted here either way.
     */
    public void loadLibraryIssue(@NonNull String issueID, @NonNull File contentAndMetadataPath, @NonNull LibraryIssueAdditionListener listener)
    {
        mFileSystemExecutor.execute( () -> {
            final IssueRenderingLifecycle renderingLifecycle = IssueRenderingLifecycle.create(issueID);
            final LibraryIssue libraryIssue = new LibraryIssue(issueID, contentAndMetadataPath, mAdManager, mFactory, mFileSystemExecutor, renderingLifecycle, mEditionsReaderConfiguration, mTarKeyStore);
            // loadMetadata reports failure by returning the exception rather than throwing it;
            // null means the metadata loaded.
            final Exception error = libraryIssue.loadMetadata();
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(() -> {
                Assertions.assertMainThread();
                // The lifecycle is registered before the listener hears the outcome, and only
                // when loading succeeded.
                if (renderingLifecycle != null && error == null) {
                    mRuleEngine.addRenderingLifecycleListener(renderingLifecycle);
                }
                if (error == null) {
                    listener.onLoadedLibraryIssue(this, libraryIssue, contentAndMetadataPath);
                } else {
                    // The failed issue is cancelled, marked for deletion and invalidated before
                    // the listener hears of the error; its lifecycle was never registered, so
                    // there is nothing to unregister.
                    libraryIssue.cancel();
                    libraryIssue.willBeDeleted();
                    libraryIssue.invalidate();
                    listener.onFailedLoadingLibraryIssue(this, issueID, contentAndMetadataPath, error);
                }
            });
        });
    }

    /**
     * Marks the issue for deletion, captures its base path, invalidates it, unregisters its
     * rendering lifecycle from the rule engine and finally deletes the directory. Runs on the
     * calling thread, including the directory removal.
     */
    public void deleteLibraryIssue(@NonNull LibraryIssue libraryIssue)
    {
        libraryIssue.willBeDeleted();

        File basePath = libraryIssue.getBasePath();
        libraryIssue.invalidate();

        // The listener object is cast to IssueRenderingLifecycle, so any other non-null type would
        // throw ClassCastException; null means none was registered.
        IssueRenderingLifecycle issueRenderingLifecycle = (IssueRenderingLifecycle) libraryIssue.getCommonBitmapManagerInfoLoadListener();
        if (issueRenderingLifecycle != null) {
            mRuleEngine.removeRenderingLifecycleListener(issueRenderingLifecycle);
        }

        // Without a base path only the in-memory teardown takes place.
        if (basePath != null) {
            Helpers.deleteDirectory(basePath);
        }
    }

    public RuleEngine getRuleEngine() {
        return mRuleEngine;
    }

    public ImageRenderQueue getImageRenderQueue() {
        return mImageRenderQueue;
    }


    public ImageCache getImageCache(int imageCacheClass) {
        return mImageCacheManager.getCache(imageCacheClass);
    }

    public ImageCacheManager getImageCacheManager()
    {
        return mImageCacheManager;
    }

    public AdManager getAdManager()
    {
        return mAdManager;
    }

    /**
     * Gives a fresh info a random UUID, stores it in the map and returns the identifier. An info
     * that already has an identifier throws IllegalArgumentException, so each info is stored under
     * at most one key.
     */
    @NonNull
    String insertNewPresentationInfo(@NonNull IssuePresentationInfo info)
    {
        if (info.getIdentifier() != null) {
            throw new IllegalArgumentException("Presentation info already has identifier");
        }
        String identifier = UUID.randomUUID().toString();
        info.setIdentifier(identifier);
        mIssuePresentationInfoMap.put(identifier, info);
        return identifier;
    }

    /**
     * Removing an unknown identifier does nothing; a found info also loses all its client
     * analytics listeners, so its facade goes quiet after this.
     */
    void deletePresentationInfo(String identifier)
    {
        IssuePresentationInfo info = mIssuePresentationInfoMap.remove(identifier);
        if (info != null) {
            info.removeAnalyticsListeners();
        }
    }

    /**
     * Returns null for an unknown or already deleted identifier and logs an error in that case.
     */
    @Nullable
    public IssuePresentationInfo getPresentationInfo(@NonNull String identifier)
    {
        IssuePresentationInfo info = mIssuePresentationInfoMap.get(identifier);
        if (info == null) {
            Log.error("No IssuePresentationInfo for identifier '" + identifier + "'.");
        }
        return info;
    }

    public void setBookmarksGateway(@Nullable BookmarksGateway bookmarksGateway) {
        mBookmarksGateway = bookmarksGateway;
    }

    public void setEditionsReaderConfiguration(@Nullable EditionsReaderConfiguration editionsReaderConfiguration) {
        mEditionsReaderConfiguration = editionsReaderConfiguration;
    }
    @NonNull public EditionsReaderConfiguration getEditionsReaderConfiguration() {
        return mEditionsReaderConfiguration;
    }

    @Nullable public BookmarksGateway getBookmarksGateway() {
        return mBookmarksGateway;
    }
}
