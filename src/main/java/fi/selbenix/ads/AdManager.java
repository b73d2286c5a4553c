/*
 * Holds the single ad manager for the process: the constructor checks the identifier and
 * permissions, registers the instance, builds the networking, MRAID, analytics and
 * persisted-parameter collaborators around one base directory, and starts an asynchronous load of
 * ad states. When that load completes, AdOperations is created and the volatile init flag is set.
 * Most public methods first call waitForInit, which polls that flag, and then delegate to
 * AdOperations, AdStates, the slot ad manager or the analytics uploader. Load progress comes back
 * through the postOn* methods, which hop to the main looper and notify a snapshot of persistent
 * listeners. Slot ads stay off until setUsesSlotAds or the first flight request starts
 * SlotAdManager, and foreground transitions refresh content when online.
 */
package fi.selbenix.ads;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import fi.selbenix.ads.interfaces.AdLoading;
import fi.selbenix.ads.interfaces.AdManagerListening;
import fi.selbenix.ads.interfaces.IAnalyticsUserTokenDownloader;
import fi.selbenix.ads.interfaces.PersistentListener;
import fi.selbenix.ads.interfaces.SlotAds;
import fi.selbenix.common.ApplicationLifecycle;
import fi.selbenix.common.Assertions;
import fi.selbenix.common.ExecutorPool;
import fi.selbenix.common.Helpers;
import fi.selbenix.common.KeyValueStore;
import fi.selbenix.common.Log;
import fi.selbenix.common.NormalClock;
import fi.selbenix.common.StorageOption;
import fi.selbenix.common.UiThreadExecutor;
import fi.selbenix.common.interfaces.AppdataNetworking;
import fi.selbenix.common.interfaces.IUrlDownloadQueue;
import fi.selbenix.common.networking.AppdataNetworkingImpl;
import fi.selbenix.common.rx.RxJavaUtils;
import fi.selbenix.common.urldownload.URLDownload;
import fi.selbenix.common.urldownload.URLDownloadQueue;
import fi.selbenix.common.utils.AndroidVersionUtils;
import fi.selbenix.common.utils.RichieErrorReporting;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class AdManager extends AdManagerInternal implements AdLoading, AdManagerListening, SlotAds {
    private static final String BASE_URL_STRING = "https://data.richie.app/";
    private static final int AD_SELECTOR_VERSION = 2;
    /**
     * Assigned by the full constructor or by injectAdManagerInternal and never cleared here, so a
     * second construction in the same process throws even after reset.
     */
    private static AdManagerInternal INSTANCE;
    /**
     * A single-thread executor shared by the MRAID manager, analytics uploader,
     * persisted-parameter store and slot ad files, so their queued background tasks run one at a
     * time in submission order.
     */
    private final Executor mExecutor = Executors.newSingleThreadExecutor();
    private final AdStates mAdStates = new AdStates();
    /**
     * Both listener lists are changed only on the main thread. Notifications iterate a fresh copy,
     * so a listener that removes itself during a callback does not disturb the loop.
     */
    private final List<PersistentListener> mPersistentListeners = new ArrayList<>();
    private final List<SlotListener> mSlotListeners = new ArrayList<>();
    private final Handler mMainThreadHandler = new Handler(Looper.getMainLooper());
    private final AppdataNetworking mAppdataNetworking;
    private final Context mContext;
    private final String mApplicationIdentifier;
    private final File mBaseDir;
    private final ApplicationLifecycle mApplicationLifecycle;
    private final IUrlDownloadQueue mAdPackagesDownloadQueue;
    private final MraidFiles mMraidFiles;
    private final MraidManager mMraidManager;
    private final AnalyticsUploader mAnalyticsUploader;
    private final KeyValueStore mGlobalParametersStore;
    private final IUrlDownloadQueue mNativeRequestQueue;
    private final RichieMraidEventProcessor mEventProcessor;
    private final ConnectivityManager mConnectivityManager;
    /**
     * Stays null until the AdStates completion callback assigns it, which is why each delegating
     * method checks for null again after waitForInit.
     */
    private AdOperations mAdOperations;
    /**
     * Volatile so that threads polling in waitForInit see the write made by the AdStates callback.
     * Because mAdOperations is assigned before this flag, a reader that sees true also sees the
     * operations object.
     */
    private volatile boolean mInitializationDone;
    private SlotAdManager mSlotAdManager;
    /**
     * Set only by the boolean constructor. It forces isDownloadingSlotAds to report true whatever
     * the slot manager state.
     */
    private boolean mTesting_isDownloadingSlotAds;

    /**
     * Must run on the main thread. It throws IllegalArgumentException for an empty identifier, and
     * IllegalStateException for a missing INTERNET or ACCESS_NETWORK_STATE permission or an
     * existing instance. All of these checks come before INSTANCE is assigned, so a rejected call
     * leaves no instance registered.
     */
    AdManager(Context context, String applicationIdentifier, File baseDir, AppdataNetworking appdataNetworking) {
        Assertions.assertMainThread();
        RxJavaUtils.setUndeliverableExceptionHandler();
        if (TextUtils.isEmpty(applicationIdentifier)) {
            throw new IllegalArgumentException("Invalid application identifier.");
        }
        if (context.checkCallingOrSelfPermission(Manifest.permission.INTERNET) != PackageManager.PERMISSION_GRANTED) {
            throw new IllegalStateException("Richie requires permission 'android.permission.INTERNET'.");
        }
        if (context.checkCallingOrSelfPermission(Manifest.permission.ACCESS_NETWORK_STATE) != PackageManager.PERMISSION_GRANTED) {
            throw new IllegalStateException("Richie requires permission 'android.permission.ACCESS_NETWORK_STATE'.");
        }
        if (INSTANCE != null) {
            throw new IllegalStateException("Only one instance of AdManager is supported.");
        }
        INSTANCE = this;
        System.out.println("Richie Ads version 202505005");
        mAppdataNetworking = appdataNetworking;
        Log.debug("Starting Richie with application id '" + applicationIdentifier + "'.");
        mContext = context;
        mApplicationIdentifier = applicationIdentifier;
        mBaseDir = baseDir;
        ApplicationLifecycleListener applicationLifecycleListener = new ApplicationLifecycleListener();
        mApplicationLifecycle = new ApplicationLifecycle(applicationLifecycleListener);
        mAdPackagesDownloadQueue = new URLDownloadQueue("fi.selbenix.ads.AdManager.packages", context, appdataNetworking);
        // The base directory is created before AdStates is started on it in
        // initializeAdOperations.
        configureDirectories();
        initializeAdOperations();
        mMraidFiles = new MraidFiles(baseDir, "202505005", ".mraid.js");
        mMraidManager = new MraidManager(getBaseUrl(), "202505005", baseDir, mExecutor, appdataNetworking, mMraidFiles);
        // Both analytics endpoints derive from the base URL, for example base +
        // "analytics-upload/v2/events" for events and base + "analytics-upload/v1/new-token" for
        // user tokens.
        String analyticsUploaderBaseUrl = getBaseUrl() + "analytics-upload";
        AnalyticsUserTokenDownloader userTokenDownloader = new AnalyticsUserTokenDownloader(analyticsUploaderBaseUrl + "/v1/new-token", appdataNetworking);
        File cacheFile = new File(baseDir, "analyticscache.json");
        NormalClock clock = new NormalClock();
        mAnalyticsUploader = new AnalyticsUploader(applicationIdentifier, userTokenDownloader, UiThreadExecutor.INSTANCE, mExecutor, analyticsUploaderBaseUrl + "/v2/events", appdataNetworking);
        mAnalyticsUploader.start(context);
        File globalParametersFile = new File(baseDir, "persisted_ad_parameters.json");
        // Persisted global parameters live in persisted_ad_parameters.json, and the store's file
        // work is handed to the shared executor.
        mGlobalParametersStore = new KeyValueStore(globalParametersFile, mExecutor, clock);
        // Unlike the package download queue, this queue is built without the AppdataNetworking
        // instance.
        mNativeRequestQueue = new URLDownloadQueue("MRAID native request queue", context);
        MraidNativeRequest mraidNativeRequest = new MraidNativeRequest(mNativeRequestQueue);
        mEventProcessor = new RichieMraidEventProcessor(mAnalyticsUploader, mGlobalParametersStore, mraidNativeRequest);
        mConnectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // When the app is already in the foreground at construction, the foreground handler is
        // called directly. The first MRAID and slot refresh and the analytics resume then happen
        // without waiting for a lifecycle transition.
        if (!mApplicationLifecycle.getAppInBackground()) {
            applicationLifecycleListener.onAppToForeground();
        }
    }

    /**
     * Leaves every collaborator null, never registers INSTANCE and never completes initialization.
     * Only isDownloadingSlotAds is meaningful on such an object; any method that calls waitForInit
     * would poll forever.
     */
    AdManager(boolean isDownloadingSlotAds) {
        mAppdataNetworking = null;
        mAdPackagesDownloadQueue = null;
        mBaseDir = null;
        mContext = null;
        mApplicationIdentifier = null;
        mAnalyticsUploader = null;
        mEventProcessor = null;
        mConnectivityManager = null;
        mMraidManager = null;
        mMraidFiles = null;
        mGlobalParametersStore = null;
        mApplicationLifecycle = null;
        mNativeRequestQueue = null;
        mTesting_isDownloadingSlotAds = isDownloadingSlotAds;
    }

    /**
     * Throws IllegalStateException until a full constructor or injectAdManagerInternal has set
     * INSTANCE.
     */
    static AdManagerInternal getInstance() {
        if (INSTANCE == null) {
            throw new IllegalStateException("AdManager not initialized");
        } else {
            return INSTANCE;
        }
    }

    /**
     * Uses internal storage and the default AppdataNetworkingImpl.
     */
    public static AdManager create(Context context, String appdataIdentifier) {
        return create(context, appdataIdentifier, StorageOption.INTERNAL);
    }

    public static AdManager create(Context context, String appdataIdentifier, StorageOption storageOption) {
        return create(context, appdataIdentifier, storageOption, new AppdataNetworkingImpl(context));
    }

    /* package-private */
    static AdManager create(Context context, String appdataIdentifier, StorageOption storageOption, AppdataNetworking appdataNetworking) {
        // Only schedules, on the file-system executor, the deletion of data left in the other
        // storage location, and returns without waiting for it.
        checkForExistingDataAndDeleteIfNeeded(context, appdataIdentifier, storageOption);
        // Only the application context is stored, so the long-lived singleton does not hold the
        // caller's context.
        Context appContext = context.getApplicationContext();
        // With EXTERNAL and no SD card, this throws IllegalArgumentException before any instance
        // is built.
        File baseDir =
                baseDirForStorageOption(context, appdataIdentifier, storageOption);
        return new AdManager(appContext, appdataIdentifier, baseDir, appdataNetworking);
    }

    /**
     * Blocks until initialization is done. A repeated call only logs a warning and leaves the
     * existing slot ad manager in place.
     */
    void setUsesSlotAds() {
        Assertions.assertMainThread();
        waitForInit();
        if (mSlotAdManager != null) {
            Log.warn("Slot ads have already been enabled.");
        } else {
            startSlotAdManager();
        }
    }

    @Override
    public void addSlotListener(SlotListener slotListener) {
        Assertions.assertMainThread();
        mSlotListeners.add(slotListener);
    }

    @Override
    public void removeSlotListener(SlotListener slotListener) {
        Assertions.assertMainThread();
        // Removing a listener that was never added is a silent no-op.
        if (!mSlotListeners.contains(slotListener)) {
            return;
        }
        boolean result = mSlotListeners.remove(slotListener);
        if (result) {
            Log.debug("Slot listener removed.");
        } else {
            Log.warn("Could not remove slot listener.");
        }
    }

    @Override
    void addPersistentListener(PersistentListener persistentListener) {
        Assertions.assertMainThread();
        mPersistentListeners.add(persistentListener);
    }

    @Override
    void removePersistentListener(PersistentListener persistentListener) {
        Assertions.assertMainThread();
        if (!mPersistentListeners.contains(persistentListener)) {
            return;
        }
        boolean result = mPersistentListeners.remove(persistentListener);
        if (result) {
            Log.debug("Persistent listener removed.");
        } else {
            Log.warn("Could not remove persistent listener.");
        }
    }

    @Override
    public SlotAdFlight nextFlightForSlot(String slotName) {
        Assertions.assertMainThread();
        // Slot ads are enabled lazily on the first request. This blocks the main thread in
        // waitForInit until the ad states have loaded.
        if (mSlotAdManager == null) {
            Log.info("Call setUsesSlotAds() during initialization to initialize slot ads.");
            setUsesSlotAds();
        }
        return mSlotAdManager.nextFlightForSlot(slotName);
    }

    @Override
    public SlotAdFlight nextFlightForSlots(String... slotName) {
        return nextFlightForSlots(Arrays.asList(slotName));
    }

    @Override
    public SlotAdFlight nextFlightForSlots(Collection<String> slotName) {
        Assertions.assertMainThread();
        if (mSlotAdManager == null) {
            Log.info("Call setUsesSlotAds() during initialization to initialize slot ads.");
            setUsesSlotAds();
        }
        for (String currentSlotName : slotName) {
            SlotAdFlight adFlight = mSlotAdManager.nextFlightForSlot(currentSlotName);
            if (adFlight != null) {
                return adFlight;
            }
        }
        return null;
    }

    @Override
    public Ad getAd(String identifier, File containerDir) {
        // waitForInit blocks the calling thread in 100 ms steps until loading completes. If
        // AdOperations is still missing after that, the error is logged and null is returned; the
        // loadAd, deleteAd, deleteContainer and isLoadingAd delegates follow the same pattern.
        waitForInit();
        if (mAdOperations == null) {
            Log.error("There has been an internal error in initializing AdManager.");
            return null;
        }
        return mAdOperations.getAd(identifier, containerDir);
    }

    @Override
    void loadAd(String identifier, URL url, long version, File containerDir) {
        waitForInit();
        if (mAdOperations == null) {
            Log.error("There has been an internal error in initializing AdManager.");
            return;
        }
        mAdOperations.loadAd(identifier, url, version, containerDir);
    }

    @Override
    void deleteAd(String identifier, File containerDir) {
        waitForInit();
        if (mAdOperations == null) {
            Log.error("There has been an internal error in initializing AdManager.");
            return;
        }
        mAdOperations.deleteAd(identifier, containerDir);
    }

    @Override
    void deleteContainer(File containerDir) {
        waitForInit();
        if (mAdOperations == null) {
            Log.error("There has been an internal error in initializing AdManager.");
            return;
        }
        mAdOperations.deleteContainer(containerDir);
    }

    @Override
    /* package-private */
    boolean hasLoadedAd(String identifier, File containerDir) {
        // Answers from AdStates directly rather than AdOperations. It is true only when a cached
        // Ad exists, its state is EXISTS and its local index file is still on disk.
        waitForInit();
        Ad cachedAd = mAdStates.getAd(identifier, containerDir);
        Ad.State adState = mAdStates.getState(identifier, containerDir);
        return cachedAd != null && adState == Ad.State.EXISTS && cachedAd.getLocalIndex().exists();
    }

    @Override
    boolean isLoadingAd(String identifier, File containerDir) {
        waitForInit();
        if (mAdOperations == null) {
            Log.error("There has been an internal error in initializing AdManager.");
            return false;
        }
        return mAdOperations.isLoadingAd(identifier, containerDir);
    }

    public void setGlobalPersistedParameter(String key, String value) {
        // Blocks until initialization completes, even though the store itself is created in the
        // constructor.
        waitForInit();
        mGlobalParametersStore.set(key, value);
    }

    public String getGlobalPersistedParameter(String key) {
        waitForInit();
        return mGlobalParametersStore.get(key);
    }

    /* package-private */
    void clearGlobalPersistedParameters() {
        // Unlike set and get, this does not wait for initialization.
        mGlobalParametersStore.clear();
    }

    /* package-private */
    AppdataNetworking getAppdataNetworking() {
        return mAppdataNetworking;
    }

    /* package-private */
    IUrlDownloadQueue getNativeRequestQueue() {
        return mNativeRequestQueue;
    }

    /* package-private */
    void addUsageAnalyticsEvent(JSONArray name, JSONObject parameters) {
        addAnalyticsEvent("usage", name, parameters);
    }

    @Override
    void addErrorAnalyticsEvent(JSONArray name, JSONObject parameters) {
        addAnalyticsEvent("error", name, parameters);
    }

    @Override
    void invalidateSlotAdFlight(SlotAdFlight slotAdFlight) {
        // Does nothing when slot ads were never enabled. Otherwise it reports the flight's ad as
        // not displayed in its slot.
        if (mSlotAdManager != null) {
            mSlotAdManager.onAdDidNotDisplay(slotAdFlight.getAd(), slotAdFlight.getSlotName());
        }
    }

    /* package-private */
    void addAnalyticsEvent(String type, JSONArray name, JSONObject parameters) {
        Assertions.assertMainThread();
        waitForInit();
        if (name.length() == 0) {
            throw new IllegalArgumentException("Name path cannot be null or empty");
        }
        JSONObject event = new JSONObject();
        JSONArray typedName = new JSONArray().put(type);
        try {
            for (int i = 0; i < name.length(); i++) {
                typedName.put(name.get(i));
            }
            event.put("name", typedName);
            event.put("parameters", parameters);
        } catch (JSONException e) {
            Log.error("Cannot create event", e);
            RichieErrorReporting.INSTANCE.sendErrorReport(e);
            return;
        }
        try {
            // The event is stamped with the current time here, at creation rather than at upload.
            Event e = Event.createEventWithCurrentTimestamp(event);
            mAnalyticsUploader.addAnalyticsEvent(e);
        } catch (JSONException e) {
            Log.error("Cannot create event", e);
            RichieErrorReporting.INSTANCE.sendErrorReport(e);
        }
    }

    static Bitmap getPlaceholderImage(String identifier, File containerDir, boolean horizontal) {
        return PlaceholderImages.getPlaceholderImage(identifier, containerDir, horizontal);
    }

    static Bitmap getPlaceholderImage(SlotAdFlight slotAdFlight, boolean horizontal) {
        return getPlaceholderImage(slotAdFlight.getAd().getIdentifier(), slotAdFlight.getAd().getContainerDir(), horizontal);
    }

    static Rect getRectForDrawingPlaceholderImage(Bitmap bitmap, Rect rect) {
        return fi.selbenix.ads.PlaceholderImages.getRectForDrawingPlaceholderImage(bitmap, rect);
    }

    /**
     * Deletes, in order, the data directory for the given storage option, the legacy cache
     * directory and the analytics database, logging each failed delete. Any exception is caught
     * and logged, so reset never throws. For example, with EXTERNAL and no SD card, the first
     * lookup throws and neither the legacy directory nor the database is removed.
     */
    static void reset(Application context, StorageOption storageOption, String applicationId) {
        Log.info("Deleting all Richie Ads content.");
        try {
            boolean deleted;
            deleted = Helpers.deleteDirectory(baseDirForStorageOption(context, applicationId, storageOption));
            if (deleted) {
                Log.debug("Data dir deleted.");
            } else {
                Log.warn("Could not delete data dir.");
            }
            deleted = Helpers.deleteDirectory(getLegacyRichieDataDir(context));
            if (deleted) {
                Log.debug("Legacy data dir deleted.");
            } else {
                Log.warn("Could not delete legacy data dir.");
            }
            AnalyticsEventDatabaseHelper.deleteDatabase(context, applicationId);
        } catch (Exception e) {
            Log.error(e);
        }
    }

    public void setOpenAdLinkDelegate(OpenAdLinkDelegate delegate) {
        mEventProcessor.setOpenAdLinkDelegate(delegate);
    }

    private static void checkForExistingDataAndDeleteIfNeeded(Context context, String appdataIdentifier, StorageOption storageOption) {
        // Runs on the file-system executor, so its exceptions, including the invalid-option one,
        // surface on that thread and not to the caller of create.
        ExecutorPool.INSTANCE.getFsExecutor().execute(() -> {
            StorageOption oldLocation;
            // With INTERNAL and no SD card there is no old location to clean. EXTERNAL always
            // cleans the internal directory.
            if (storageOption == StorageOption.INTERNAL) {
                if (StorageOption.sdCardFilesDir(context) == null) {
                    Log.debug("No SD card in device.");
                    return;
                }
                oldLocation = StorageOption.EXTERNAL;
            } else if (storageOption == StorageOption.EXTERNAL) {
                oldLocation = StorageOption.INTERNAL;
            } else {
                throw new IllegalArgumentException("Invalid data dir location");
            }
            File oldDataDir = baseDirForStorageOption(context, appdataIdentifier, oldLocation);
            if (oldDataDir.exists()) {
                Log.debug("Old data dir found at '" + oldDataDir + "', deleting...");
                boolean result = Helpers.deleteDirectory(oldDataDir);
                if (result) {
                    Log.debug("Old data deleted successfully.");
                } else {
                    Log.debug("Deleting old data failed.");
                }
            }
        });
    }

    /**
     * Maps the option to <filesDir>/RichieAds-<id> or <sdCardFilesDir>/RichieAds-<id>; for example
     * id "abc" with INTERNAL gives filesDir/RichieAds-abc. An EXTERNAL option with no SD card
     * throws.
     */
    private static File baseDirForStorageOption(Context context, String applicationId, StorageOption storageOption) {
        switch (storageOption) {
            case INTERNAL:
                File internalFilesDir = context.getFilesDir();
                return getRichieAdsDataDir(internalFilesDir, applicationId);
            case EXTERNAL:
                File sdCardFilesDir = StorageOption.sdCardFilesDir(context);
                if (sdCardFilesDir == null) {
                    throw new IllegalArgumentException("SD card not found");
                }
                return getRichieAdsDataDir(sdCardFilesDir, applicationId);
            default:
                throw new IllegalArgumentException("Unknown storage option");
        }
    }

    private static File getRichieAdsDataDir(File parent, String applicationId) {
        return new File(parent, "RichieAds-" + applicationId);
    }

    /**
     * Used only by reset, to remove a directory under the cache dir.
     */
    private static File getLegacyRichieDataDir(Context context) {
        return new File(context.getCacheDir(), "RichieData");
    }

    /* package-private */
    String getApplicationIdentifier() {
        return mApplicationIdentifier;
    }

    @Override
    RichieMraidEventProcessor getEventProcessor() {
        return mEventProcessor;
    }

    @Override
    /* package-private */
    boolean copyMraid(String adIdentifier, File containerDir) {
        Log.debug("Copying MRAID...");
        File mraidFile = getMraidFile();
        File file = new File(containerDir, adIdentifier + File.separator + "mraid.js");
        if (!mraidFile.exists()) {
            Log.warn("Could not find MRAID from " + mraidFile.getPath());
            return false;
        }
        boolean copied = Helpers.copyFile(mraidFile, file);
        if (!copied) {
            Log.warn("Could not copy MRAID to " + file.getPath());
            return false;
        }
        return true;
    }

    @Override
    Executor getExecutor() {
        return mExecutor;
    }

    @Override
    List<String> getAdIdentifiers(File containerDir) {
        waitForInit();
        return mAdStates.getAdIdentifiers(containerDir);
    }

    @Override
    /* package-private */
    boolean isDownloadingSlotAds() {
        // The testing flag short-circuits. Otherwise this is true only when slot ads are enabled
        // and the slot manager reports active downloads.
        if (mTesting_isDownloadingSlotAds) {
            return true;
        }
        return mSlotAdManager != null && mSlotAdManager.isDownloadingAds();
    }

    /* package-private */
    void getUserToken(IAnalyticsUserTokenDownloader.TokenListener listener) {
        waitForInit();
        mAnalyticsUploader.getUserToken(listener);
    }

    /**
     * Callable from any thread, since the notification is posted to the main looper. Listeners
     * therefore run on the main thread in posting order, and the listener snapshot is taken when
     * the runnable runs, not when it is posted. The other postOn* methods work the same way.
     */
    void postOnLoaded(String adIdentifier, File containerDir) {
        mMainThreadHandler.post(() -> {
            for (PersistentListener listener : getPersistentListenersCopy()) {
                listener.onLoaded(adIdentifier, containerDir);
            }
        });
    }

    void postOnLoadStarted(String adIdentifier, File containerDir) {
        mMainThreadHandler.post(() -> {
            for (PersistentListener listener : getPersistentListenersCopy()) {
                listener.onLoadStarted(adIdentifier, containerDir);
            }
        });
    }

    void postOnLocalCopyStarted(String adIdentifier, File containerDir) {
        mMainThreadHandler.post(() -> {
            for (PersistentListener listener : getPersistentListenersCopy()) {
                listener.onLocalCopyStarted(adIdentifier, containerDir);
            }
        });
    }

    void postOnDownloadStarted(String adIdentifier, File containerDir) {
        mMainThreadHandler.post(() -> {
            for (PersistentListener listener : getPersistentListenersCopy()) {
                listener.onDownloadStarted(adIdentifier, containerDir);
            }
        });
    }

    void postOnDownloadProgress(String adIdentifier, File containerDir, long bytesDownloaded, long downloadTotalBytes) {
        mMainThreadHandler.post(() -> {
            for (PersistentListener listener : getPersistentListenersCopy()) {
                listener.onDownloadProgress(adIdentifier, containerDir, bytesDownloaded, downloadTotalBytes);
            }
        });
    }

    void postOnLoadFailed(String adIdentifier, File containerDir) {
        mMainThreadHandler.post(() -> {
            for (PersistentListener listener : getPersistentListenersCopy()) {
                listener.onLoadFailed(adIdentifier, containerDir);
            }
        });
    }

    /**
     * mkdir creates only the last path level. A failure is merely warned about and construction
     * continues.
     */
    private void configureDirectories() {
        if (!mBaseDir.exists()) {
            Log.debug("Creating Richie directories...");
            boolean result = mBaseDir.mkdir();
            if (!result) {
                Log.warn("Could not create base directory!");
            }
        }
    }

    private void initializeAdOperations() {
        Log.debug("Initializing ad states...");
        // The callback assigns mAdOperations before setting the flag; reversing the two would let
        // waiters proceed and see null operations.
        mAdStates.startManager(mBaseDir, () -> {
            Log.debug("AdStates loading completed.");
            mAdOperations = new AdOperations(this, mAdStates, mAdPackagesDownloadQueue);
            mInitializationDone = true;
            Log.debug("Init completed");
        });
    }

    /**
     * Polls every 100 ms with no timeout. An interrupt is logged and the loop keeps waiting, so it
     * returns only once the flag is set.
     */
    private void waitForInit() {
        while (!mInitializationDone) {
            try {
                Thread.sleep(100);
                Log.debug("Waiting for init to complete");
            } catch (InterruptedException e) {
                Log.error(e.toString());
            }
        }
    }

    private File getFormCacheFile() {
        return new File(mBaseDir, "formcache.json");
    }

    private void startSlotAdManager() {
        // Resolves to base + "slots/v2/android/<id>/adselector.js". If the URL cannot be built,
        // the error is logged and mSlotAdManager stays null.
        URL adSelectorUrl = URLDownload.getUrlFromString(getBaseUrl() + "slots/v" + AD_SELECTOR_VERSION + "/android/" + mApplicationIdentifier + "/adselector.js");
        if (adSelectorUrl == null) {
            Log.error("Invalid URL.");
            return;
        }
        // The selector script, its etag and its state files carry the selector version in their
        // names, so files from another version are not reused.
        SlotAdFiles slotAdFiles = new SlotAdFiles(UiThreadExecutor.INSTANCE,
                mExecutor,
                new File(mBaseDir, "adselectorv" + AD_SELECTOR_VERSION + ".js"),
                new File(mBaseDir, "adselectoretag " + AD_SELECTOR_VERSION + ".txt"),
                new File(mBaseDir, "adselectorstatev" + AD_SELECTOR_VERSION + ".json"));
        SlotAdSelectorDownloader slotAdSelectorDownloader =
                new SlotAdSelectorDownloader(
                        mAppdataNetworking,
                        mAppdataNetworking.getUrlDownloadFactory().downloadToMemory(adSelectorUrl));
        // This object is passed twice, once for each of two roles SlotAdManager needs from it. The
        // listener turns completion into slot listener notifications.
        mSlotAdManager = new SlotAdManager(slotAdFiles, slotAdSelectorDownloader, new File(mBaseDir, "ads"), this, this, mGlobalParametersStore, new SlotAdManagerListenerImpl());
    }

    private boolean isInternetConnectionAvailable() {
        return AndroidVersionUtils.isInternetConnectionAvailable(mConnectivityManager);
    }

    /**
     * Skipped entirely when offline. The MRAID script is always refreshed, and slot ads only if
     * they have been enabled.
     */
    private void refresh() {
        if (!isInternetConnectionAvailable()) {
            Log.debug("No Internet connection.");
            return;
        }
        mMraidManager.refresh();
        if (mSlotAdManager != null) {
            mSlotAdManager.refresh();
        }
    }

    /**
     * Stops the analytics uploader and deletes the whole base directory. The in-memory ad states
     * and listeners are left untouched.
     */
    void invalidate() {
        mAnalyticsUploader.invalidate();
        Helpers.deleteDirectory(mBaseDir);
    }

    /**
     * Notifies a snapshot of slot listeners on the main thread.
     */
    private void postAllAdsDownloaded() {
        mMainThreadHandler.post(() -> {
            for (SlotListener slotListener : getSlotListenersCopy()) {
                slotListener.onAllAdsDownloaded();
            }
        });
    }

    private File getMraidFile() {
        return mMraidFiles.getMraidFile();
    }

    private List<SlotListener> getSlotListenersCopy() {
        return new ArrayList<>(mSlotListeners);
    }

    private List<PersistentListener> getPersistentListenersCopy() {
        return new ArrayList<>(mPersistentListeners);
    }

    @Override
    void registerAdViewWithSlotAd(AdView adView, SlotAdFlight slotAdFlight) {
        // Marks the flight as used, then reports display or non-display to the slot ad manager
        // when the view callbacks fire. Each callback asserts that slot ads are enabled at that
        // time.
        slotAdFlight.setUsedInAdView();
        adView.addViewDidAppearCallback(() -> {
            Assertions.assertTrue(mSlotAdManager != null);
            mSlotAdManager.onAdDidDisplay(slotAdFlight.getAd(), slotAdFlight.getSlotName());
        });
        adView.addViewDidNotAppearCallback(() -> {
            Assertions.assertTrue(mSlotAdManager != null);
            mSlotAdManager.onAdDidNotDisplay(slotAdFlight.getAd(), slotAdFlight.getSlotName());
        });
    }

    /**
     * The TEST_RUNNER_SERVER_URL system property, when set, replaces the base URL, and every
     * endpoint built here derives from it.
     */
    private static String getBaseUrl() {
        String testRunnerURL = System.getProperty("TEST_RUNNER_SERVER_URL");
        if (testRunnerURL != null) {
            return testRunnerURL;
        } else {
            return BASE_URL_STRING;
        }
    }

    /**
     * Only to be used in test code
     */
    static void injectAdManagerInternal(AdManagerInternal adManagerInternal) {
        // Replaces the singleton without the checks made by the constructor.
        INSTANCE = adManagerInternal;
    }

    public interface SlotListener {
        void onAllAdsDownloaded();
    }

    /**
     * Forwards the slot manager's all-ads-complete event to the slot listeners.
     */
    private class SlotAdManagerListenerImpl implements SlotAdManager.Listener {
        @Override
        public void onAllAdsComplete() {
            postAllAdsDownloaded();
        }

        @Override
        public void onAdSelectorInjected() {

        }
    }

    /**
     * Coming to the foreground refreshes content before resuming analytics. Going to the
     * background only pauses analytics.
     */
    private class ApplicationLifecycleListener implements ApplicationLifecycle.Callbacks {
        @Override
        public void onAppToForeground() {
            Log.debug("");
            refresh();
            mAnalyticsUploader.resume();
        }

        @Override
        public void onAppToBackground() {
            Log.debug("");
            mAnalyticsUploader.pause();
        }
    }
}
