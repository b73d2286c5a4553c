/*
 * Tracks one library issue on disk through download, extraction, processing and preparation for
 * reading. Work is driven by an IssueLoadContext from the Factory, whose listener events pass
 * through up to three steps: a check that the event still comes from the current context; an
 * update of mInternalState on the file-system executor, saved to state.json; and a post to
 * mCallbackHandler that mirrors the change into mExternalState and tells the LoadDelegate. Callers
 * first call loadMetadata or startDownload, and may continue a download or processing later. They
 * call startPreparingForPresentation once the issue is ready, then intentForReadingActivity to
 * open it. After invalidate, the public methods only log and return.
 */
package fi.selbenix.editions.reader;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;

import androidx.core.util.AtomicFile;

import fi.selbenix.ads.AdManager;
import fi.selbenix.ads.InternalAccessor;
import fi.selbenix.common.Assertions;
import fi.selbenix.common.Helpers;
import fi.selbenix.common.Log;
import fi.selbenix.common.urldownload.SpeedTracker;
import fi.selbenix.common.utils.AndroidVersionUtils;
import fi.selbenix.editions.reader.editions.EditionsReaderActivity;
import fi.selbenix.editions.reader.editions.EditionsReaderConfiguration;
import fi.selbenix.editions.reader.loading.CommonBitmapManagerInfoLoadListener;
import fi.selbenix.editions.reader.loading.DataProcessor;
import fi.selbenix.editions.reader.loading.Factory;
import fi.selbenix.editions.reader.loading.IssueLoadContext;
import fi.selbenix.editions.reader.loading.TarIndex;
import fi.selbenix.editions.reader.model.Issue;
import fi.selbenix.editions.reader.model.IssueFileSource;
import fi.selbenix.editions.reader.model.view.IssueViewModel;
import fi.selbenix.editions.reader.model.view.SlotAdProcessor;
import fi.selbenix.editions.reader.util.IOUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Executor;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each instance owns the files under mBasePath: state.json, the download directory, the versioned
 * contents directory, the tar archive, the issue JSON and the ads container. Public state queries
 * read mExternalState, which is only changed from callback-handler code, while background tasks
 * change mInternalState.
 */
public class LibraryIssue {
    /**
     * Marker file created in the base directory when a download completes. Creation is skipped if
     * it already exists, and a failure to create it is only logged.
     */
    public static final String IS_READY_FOR_PREPARATION_FILE_NAME = "readyToBePreparedForPresentation";

    private String mIssueID;
    private File mBasePath;
    private AdManager mAdManager;
    private Factory mFactory;
    private Executor mFileSystemExecutor;
    private final TarKeyStore mTarKeyStore;

    /**
     * Volatile because executor tasks read it to drop work that belongs to an invalidated issue.
     * Every deferred runnable checks it again before acting.
     */
    private volatile boolean mInvalidated;

    private LoadDelegate mLoadDelegate;

    /**
     * State seen by callers and used for all decisions on the callback thread. It starts as
     * INITIALIZED with a download speed of -1, and invalidate sets it to null.
     */
    private LoadState mExternalState;
    /**
     * Clone of mExternalState made when a download or processing run starts. It is changed on the
     * executor and is what saveState writes. It is null while no run is active, so saveState must
     * only run during a run.
     */
    private LoadState mInternalState;
    private Issue mIssue;

    /**
     * Handler taken from the current looper by startDownload, continueDownload, continueProcessing
     * or the first startPreparingForPresentation. Every result from the executor is posted back
     * through it.
     */
    private Handler mCallbackHandler;

    /**
     * The active load context, or null when idle. Its presence blocks a new start or continue, and
     * every listener callback compares the context it receives against this field.
     */
    private IssueLoadContext mLoadContext;

    private URL mArchiveURL;
    private URL mMetadataURL;
    private String mVariantName;
    private boolean mDataNeedsProcessing;

    /**
     * Set once preparation ends, even on failure. isPreparedForPresentation also needs mIssue and
     * mIssueViewModel, so a failed preparation still reads as not prepared.
     */
    private boolean mIsPreparedForPresentation;
    /**
     * Non-null only while a preparation round is in progress. Listeners added during a round join
     * it and are notified together; cancel drops them without notifying them.
     */
    private Set<PreparationListener> mPendingPreparationListeners;

    private IssueViewModel mIssueViewModel;

    private CommonBitmapManagerInfoLoadListener mCommonBitmapManagerInfoLoadListener;

    private EditionsReaderConfiguration mEditionsReaderConfiguration;

    /**
     * Derives the coarse state from the flags. If downloading, extraction and processing are all
     * done, the result is PROCESSED. If the download is done but processing is not, the result is
     * PROCESSING, whatever the extraction flag says. For example, downloaded=true,
     * extracted=false, processed=false gives PROCESSING. Any combination where the download is not
     * done falls to DOWNLOADING.
     */
    private static void updateStateAfterEvent(LoadState aState) {
        if(aState.isDoneDownloading() && aState.isDoneExtracting() && aState.isDoneProcessing()) {
            aState.setState(LoadState.State.PROCESSED);
        }
        else if(aState.isDoneDownloading() && !aState.isDoneProcessing()) {
            aState.setState(LoadState.State.PROCESSING);
        }
        else if(aState.isDoneDownloading() && aState.isDoneExtracting()) {
            aState.setState(LoadState.State.INITIALIZED);
        }
        else {
            aState.setState(LoadState.State.DOWNLOADING);
        }
    }

    /**
     * Returns the live external state object, not a copy. It returns null after invalidate.
     */
    public LoadState getLoadState() {
        if(mInvalidated) {
            Log.error("Invalidated '" + this + "'.");
            return null;
        }
        return mExternalState;
    }

    /**
     * Any state other than INITIALIZED or INVALID counts as loading, including PROCESSED. The
     * continue checks below therefore refuse a PROCESSED issue.
     */
    public boolean isLoading() {
        if(mInvalidated) {
            Log.error("Invalidated '" + this + "'.");
            return false;
        }
        return (mExternalState.getState() != LoadState.State.INITIALIZED && mExternalState.getState() != LoadState.State.INVALID);
    }

    /**
     * True only for a fresh issue: idle, with no download or extraction flag set, metadata version
     * 0, no URLs, and no download begun. Such an issue is what startDownload expects.
     */
    public boolean isDownloadStartable() {
        if(mInvalidated) {
            Log.error("Invalidated '" + this + "'.");
            return false;
        }
        final boolean thisLoading = isLoading();
        final boolean thisDoneDownloading = mExternalState.isDoneDownloading();
        final boolean thisDoneExtracting = mExternalState.isDoneExtracting();
        // A metadata version of 0 together with null URLs means no download was ever configured,
        // neither by startDownload nor by loadState.
        final boolean thisEmpty = ((mExternalState.getMetadataVersion() == 0) && (mArchiveURL == null) && (mMetadataURL == null));
        final boolean hasDownloadBegun = mExternalState.hasDownloadBegun();
        return ((!thisLoading) && (!thisDoneDownloading) && (!thisDoneExtracting) && thisEmpty && (!hasDownloadBegun));
    }

    /**
     * True when the issue is idle and both URLs and a positive metadata version are known, for
     * example after loadMetadata. It is false once download and extraction have both finished.
     */
    public boolean isDownloadContinuable() {
        if(mInvalidated) {
            Log.error("Invalidated '" + this + "'.");
            return false;
        }
        final boolean thisLoading = isLoading();
        final boolean thisDoneDownloadThisExtraction = (mExternalState.isDoneDownloading() && mExternalState.isDoneExtracting());
        final boolean thisProperlyInitialized = ((mExternalState.getMetadataVersion() > 0) && (mArchiveURL != null) && (mMetadataURL != null));
        return ((!thisLoading) && (!thisDoneDownloadThisExtraction) && thisProperlyInitialized);
    }

    /**
     * thisUnprocessed is true when processing finished with no ad pages left. Processing can
     * therefore continue when download and extraction are done and either processing never
     * finished or ad pages remain unprocessed.
     */
    public boolean isProcessingContinuable() {
        if(mInvalidated) {
            Log.error("Invalidated '" + this + "'.");
            return false;
        }
        final boolean thisLoading = isLoading();
        final boolean thisDoneDownloading = mExternalState.isDoneDownloading();
        final boolean thisDoneExtracting = mExternalState.isDoneExtracting();
        final boolean thisUnprocessed = (mExternalState.isDoneProcessing() && !mExternalState.hasUnprocessedAdPages());
        final boolean thisProperlyInitialized = ((mExternalState.getMetadataVersion() > 0) && (mArchiveURL != null) && (mMetadataURL != null));
        return ((!thisLoading) && (thisDoneDownloading) && (thisDoneExtracting) && (!thisUnprocessed) && (thisProperlyInitialized));
    }

    /**
     * Requires a non-null extraction directory, so the base path must be set and the archive
     * version must be positive. The issue must also be fully PROCESSED, or PROCESSING with the
     * mandatory pages already processed.
     */
    public boolean isReadyToBePreparedForPresentation() {
        if(mInvalidated) {
            Log.error("Invalidated '" + this + "'.");
            return false;
        }
        boolean hasExtractionPath = getExtractionDirectory() != null;
        boolean mandatoryPagesProcessed = mExternalState.getState() == LoadState.State.PROCESSING && mExternalState.areMandatoryPagesProcessed();
        boolean allPagesProcessed = mExternalState.getState() == LoadState.State.PROCESSED;
        return hasExtractionPath && (mandatoryPagesProcessed || allPagesProcessed);
    }

    /**
     * Rejects a null issue ID, base path, factory or executor with IllegalArgumentException. The
     * remaining collaborators are stored as given, without checks.
     */
    LibraryIssue(String issueID, File basePath, AdManager adManager, Factory factory, Executor fileSystemExecutor, CommonBitmapManagerInfoLoadListener commonBitmapManagerInfoLoadListener, EditionsReaderConfiguration editionsReaderConfiguration, TarKeyStore tarKeyStore) {
        if(issueID == null) throw new IllegalArgumentException("issueID must not be null");
        if(basePath == null) throw new IllegalArgumentException("basePath must not be null");
        if(factory == null) throw new IllegalArgumentException("factory must not be null");
        if(fileSystemExecutor == null) throw new IllegalArgumentException("fileSystemExecutor must not be null");

        mIssueID = issueID;
        mAdManager = adManager;
        mFactory = factory;
        mBasePath = basePath;
        mFileSystemExecutor = fileSystemExecutor;

        // A new issue is idle (INITIALIZED) with no known speed. Versions and URLs stay unset
        // until startDownload or loadMetadata supplies them.
        mExternalState = new LoadState();
        mExternalState.setState(LoadState.State.INITIALIZED);
        mExternalState.setCurrentDownloadSpeed(-1f);

        mCommonBitmapManagerInfoLoadListener = commonBitmapManagerInfoLoadListener;
        mEditionsReaderConfiguration = editionsReaderConfiguration;
        mTarKeyStore = tarKeyStore;
    }

    CommonBitmapManagerInfoLoadListener getCommonBitmapManagerInfoLoadListener() {
        return mCommonBitmapManagerInfoLoadListener;
    }

    File getBasePath() {
        return mBasePath;
    }

    public void setLoadDelegate(LoadDelegate aLoadDelegate) {
        mLoadDelegate = aLoadDelegate;
    }

    public Intent intentForReadingActivity(Context context, AnalyticsListener listener) {
        return intentForReadingActivity(context, listener, null);
    }

    /**
     * Calling this before preparation has succeeded throws IllegalStateException. After invalidate
     * it returns null instead.
     */
    public Intent intentForReadingActivity(Context context, AnalyticsListener listener, String errorMessage) {
        if(mInvalidated) {
            Log.error("Invalidated '" + this + "'.");
            return null;
        }

        if(!isPreparedForPresentation()) {
            throw new IllegalStateException("LibraryIssue isn't prepared for presentation");
        }

        if(mIssueViewModel == null) {
            Log.error("No IssueViewModel!");
            return null;
        }

        // The view model is registered with the EditionsReader singleton. Only the returned
        // identifier travels in the intent, and the activity looks the model up by that key.
        EditionsReader.IssuePresentationInfo presentationInfo = new EditionsReader.IssuePresentationInfo(mIssueViewModel);
        if(listener != null) {
            presentationInfo.addAnalyticsListener(listener);
        }
        String presentationIdentifier = EditionsReader.getInstance().insertNewPresentationInfo(presentationInfo);

        Intent intent;
        // The configuration chooses which reading activity the intent targets. The crosswords flag
        // is copied into the extras from the same configuration.
        if(mEditionsReaderConfiguration.getUseEditionsReader()) {
            intent = new Intent(context, EditionsReaderActivity.class);
        }
        else {
            intent = new Intent(context, IssueReadingActivity.class);
        }
        intent.putExtra("MaggioReaderIssuePresentationIdentifier", presentationIdentifier);
        intent.putExtra("errorMessage", errorMessage);
        intent.putExtra("enable_crosswords", mEditionsReaderConfiguration.getCrosswordsConfig().getEnabled());
        return intent;
    }

    public boolean isPreparedForPresentation() {
        if(mInvalidated) {
            Log.error("Invalidated '" + this + "'.");
            return false;
        }
        return mIsPreparedForPresentation && mIssue != null && mIssueViewModel != null;
    }

    /**
     *
     * @param listener null not allowed
     */
    public void startPreparingForPresentation(PreparationListener listener) {
        // After invalidate this returns without calling the listener, so that listener is never
        // notified.
        if(mInvalidated) {
            Log.error("Invalidated '" + this + "'.");
            return;
        }

        if(listener == null) {
            throw new IllegalArgumentException("PreparationListener must not be null");
        }

        // Throws unless isReadyToBePreparedForPresentation holds. During a load, that becomes true
        // around the time the delegate receives libraryIssueReadyForPresentationPreparation.
        if(!isReadyToBePreparedForPresentation()) {
            throw new IllegalStateException("While issue is being loaded, this method must be called " +
                    "after libraryIssueReadyForPresentationPreparation() has been called");
        }

        // Keeps the handler set by a download run. A handler is only created here when none exists
        // yet, for example for an issue restored by loadMetadata.
        if(mCallbackHandler == null) {
            mCallbackHandler = AndroidVersionUtils.currentLooperHandler();
        }

        // Only the first caller of a round starts the work. Later callers are only added to the
        // set, so a listener passed twice in one round is notified once.
        boolean hadListeners = (mPendingPreparationListeners != null);
        if(!hadListeners) {
            mPendingPreparationListeners = new HashSet<>();
        }

        mPendingPreparationListeners.add(listener);

        if(hadListeners) {
            return;
        }

        // Even when already prepared, the result is posted rather than delivered inline. The
        // listener is therefore always called after this method returns.
        if(isPreparedForPresentation()) {
            final Issue issue = mIssue;
            if(issue == null) {
                throw new IllegalStateException("Is prepared, but still doesn't have issue");
            }

            mCallbackHandler.post(new Runnable() {
                @Override
                public void run() {
                    onPreparationEnded(issue, null, true);
                }
            });
        } else {
            startPreparingIssue();
        }
    }

    /**
     * Runs the issue loading on the executor and then hands the result to continuePreparation on
     * the callback thread. When mIssue was already set, the background step does nothing and only
     * posts the existing issue back.
     */
    private void startPreparingIssue() {
        //capturing by value for fileSystemExecutor runnable
        final Issue existingIssue = mIssue;

        mFileSystemExecutor.execute(new Runnable() {
            @Override
            public void run() {

                Issue issue = existingIssue;
                Exception error = null;
                // Builds the Issue from the versioned issue JSON. It reads files from the tar
                // archive through a tar index when the tar exists, and from the extracted contents
                // directory otherwise.
                if(issue == null) {
                    //load the Issue
                    try {
                        issue = Issue.loadIssue(getIssueJSONFile());
                        issue.setAdsContainerPath(getAdsContainerPath());

                        File tarFileImport = getTarFile();
                        IssueFileSource fileSource;
                        if (tarFileImport.exists()) {
                            fileSource = new IssueFileSource(mBasePath, createTarIndex(tarFileImport));
                        } else {
                            File extractionDirectory = getExtractionDirectory();
                            if (extractionDirectory == null) {
                                // Without a tar file and without an archive version there is
                                // nowhere to read pages from, so preparation fails with this
                                // error.
                                throw new Exception("Extraction directory is null");
                            }
                            fileSource = new IssueFileSource(extractionDirectory);
                        }
                        issue.setIssueFileSource(fileSource);

                        if (issue.isNativeRenderVariant() && mCommonBitmapManagerInfoLoadListener != null) {
                            mCommonBitmapManagerInfoLoadListener.loadedCommonBitmapManagerInfoForIssue(issue);
                        }
                    } catch (Exception e) {
                        // The failure is wrapped and handed on with a null issue, so pending
                        // listeners receive onLibraryIssuePreparationFailed instead of an
                        // exception on the executor.
                        error = new Exception(e);
                        Log.error("Reading existing issue failed", e);
                    }
                }

                //capturing for callbackHandler runnable
                final Issue finalIssue = issue;
                final Exception finalError = error;
                // A second hop is needed because listener state, mIssue and the view model are
                // only touched on the callback thread.
                mCallbackHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        continuePreparation(finalIssue, existingIssue, finalError);
                    }
                });
            }
        });
    }

    //background thread
    private TarIndex createTarIndex(File libraryFile) throws Exception {
        // The key and IV saved by issueLoadContextDataProcessor are looked up by issue ID. When
        // none are stored, both are passed as null. A null index is turned into an exception so
        // that preparation reports a failure.
        String key = null;
        String iv = null;
        TarKeyStore.Values keyValues = mTarKeyStore.get(mIssueID);
        if (keyValues != null) {
            key = keyValues.getKey();
            iv = keyValues.getIv();
        }

        TarIndex index = TarIndex.Companion.create(libraryFile, key, iv);
        if (index == null) {
            throw new Exception("Could not create tar index");
        }
        return index;
    }

    //main thread
    private void continuePreparation(Issue finalIssue, Issue existingIssue, Exception error) {
        // If a processed issue has lost any of its ads, the issue is reset to INITIALIZED and
        // processing runs again. The pending listeners stay registered and are completed later by
        // issueLoadContextIssueReadyToBeOpened, or failed by issueLoadContextLoadFailed.
        boolean missingAds = isAnyAdMissing(finalIssue);
        LoadState.State state = mExternalState.getState();
        // continueProcessing throws if a load context is still active or if the URLs or the
        // variant name are unknown. That exception surfaces in this posted runnable.
        if (missingAds && state == LoadState.State.PROCESSED) {
            mExternalState.setState(LoadState.State.INITIALIZED);
            continueProcessing();
        } else {
            onPreparationEnded(finalIssue, error, existingIssue != null);
        }
    }

    /**
     * Returns true at the first ad identifier that the ad manager reports as not loaded in this
     * issue's ads container. It returns false for a null issue or for an issue without ad
     * identifiers.
     */
    private boolean isAnyAdMissing(Issue issue) {
        boolean clear = false;
        if (issue != null) {
            ArrayList<String> adIdentifiers = issue.getAdIdentifiers();
            File adsPath = getAdsContainerPath();
            for (String id : adIdentifiers) {
                if (!InternalAccessor.hasLoadedAdInternal(mAdManager, id, adsPath)) {
                    clear = true;
                    break;
                }
            }
        }
        return clear;
    }

    //main thread
    private void onPreparationEnded(Issue issue, Exception error, boolean issueWasLoaded) {
        // Returns without effect when no round is pending, for example after cancel cleared the
        // listeners. A late result then prepares nothing.
        Assertions.assertMainThread();
        if(mPendingPreparationListeners == null) {
            return;
        }

        mIsPreparedForPresentation = true;

        // An already stored mIssue wins over the one passed in; a different instance is only
        // logged. A null stored issue is replaced, so a failed load passes null here and reaches
        // the failure branch.
        if(mIssue == null) {
            if(issueWasLoaded) {
                Log.warn("Issue was cleared behind our back.");
            }
            mIssue = issue;
        }
        else if(mIssue != issue) {
            Log.warn("Issue changed behind our back.");
        }
        // Builds a fresh view model from the stored issue. When the issue names an ad slot and
        // dynamic ads are off, SlotAdProcessor fills the slot first, and listeners are notified
        // from its completion callback.
        if(mIssue == null) {
            postLibraryIssuePrepared(null, error);
        } else {
            if (mIssue.isNativeRenderVariant() && mCommonBitmapManagerInfoLoadListener != null) {
                mCommonBitmapManagerInfoLoadListener.loadedCommonBitmapManagerInfoForIssue(mIssue);
            }

            final IssueViewModel issueViewModel = new IssueViewModel(mIssue);
            if (mIssue.getAdSlotName() != null && !mEditionsReaderConfiguration.getUseDynamicAds()) {
                SlotAdProcessor.processAdSlot(mAdManager, issueViewModel, () -> postLibraryIssuePrepared(issueViewModel, error));
            }
            else {
                postLibraryIssuePrepared(issueViewModel, error);
            }
        }
    }

    /**
     *
     * @param error only present on failure
     */
    private void postLibraryIssuePrepared(IssueViewModel viewModel, Exception error) {
        // The first view model wins. Once one is stored, later view models are discarded, but
        // pending listeners are still notified.
        if(viewModel != null && mIssueViewModel == null) {
            mIssueViewModel = viewModel;
        }
        else if(mIssueViewModel != null) {
            Log.warn("Issue is already prepared");
        }
        //capture in case listeners want to re-enter the issue
        Set<PreparationListener> preparationListeners = mPendingPreparationListeners;
        // Clearing the field before the loop makes a re-entrant startPreparingForPresentation
        // begin a new round with a new set. Otherwise it would add to the set being iterated, and
        // a HashSet changed during iteration throws ConcurrentModificationException.
        mPendingPreparationListeners = null;

        if(preparationListeners != null) {
            for(PreparationListener preparationListener : preparationListeners) {
                // The branch depends on the view model passed in, not on the stored one. A second
                // success therefore still reports success, and a null model reports the given
                // error, which may be null.
                if(viewModel != null) {
                    preparationListener.onLibraryIssuePrepared(this);
                }
                else {
                    preparationListener.onLibraryIssuePreparationFailed(this, error);
                }
            }
        }
    }


    /**
     * One of the two methods is called for each listener of a completed round, on the callback
     * handler's thread.
     */
    public interface PreparationListener {
        void onLibraryIssuePrepared(LibraryIssue issue);
        void onLibraryIssuePreparationFailed(LibraryIssue issue, Exception error);
    }

    /**
     * Restores this issue from state.json and checks the stored issue JSON. It returns the problem
     * as an Exception instead of throwing, and returns null on success. The state file is read in
     * one read sized by available().
     */
    Exception loadMetadata() {
        try {
            FileInputStream string = new FileInputStream(getStateFile());
            byte[] bytes = new byte[string.available()];
            string.read(bytes);
            string.close();

            String jsonText = new String(bytes);
            loadState(new JSONObject(jsonText));
        } catch (Exception e) {
            Log.error("loadMetadata failed", e);
            return new Exception(e);
        }

        final File issueFile = getIssueJSONFile();
        boolean issueFileExists = issueFile.exists();

        if (!issueFileExists && mExternalState.getState() == LoadState.State.PROCESSED) {
            Exception error = new Exception("Issue json missing");
            return error;
        }

        // Parsing the issue JSON only validates it; the parsed Issue is discarded, and
        // startPreparingIssue loads it again later.
        if (issueFileExists) {
            //checking that the metadata is ok
            try {
                Issue.loadIssue(issueFile);
            } catch (Exception e) {
                Log.error("loadMetadata failed", e);
                return new Exception(e);
            }
        }
        // Only the coarse state is derived here: PROCESSED when all three flags are set, otherwise
        // INITIALIZED. A partly loaded issue therefore starts idle and can be continued.
        if (mExternalState.isDoneDownloading() && mExternalState.isDoneExtracting() && mExternalState.isDoneProcessing()) {
            mExternalState.setState(LoadState.State.PROCESSED);
        } else {
            mExternalState.setState(LoadState.State.INITIALIZED);
        }

        // Processing flagged as done without a finished download is rejected. This comes after the
        // coarse state was already set, so the restored fields stay in place.
        if (mExternalState.isDoneProcessing() && !mExternalState.isDoneDownloading()){
            Exception error = new Exception("Invalid state");
            return error;
        }
        // Deletes the temporary download directory once both download and extraction are recorded
        // as done.
        checkForDeletingDownloadedArchiveFromState(mExternalState);

        return null;
    }


    /**
     * Does nothing when the issue is idle or fully processed.
     */
    public void cancel() {
        if(mInvalidated) {
            Log.error("Invalidated '" + this + "'.");
            return;
        }
        if (mExternalState.getState() == LoadState.State.INITIALIZED || mExternalState.getState() == LoadState.State.PROCESSED) {
            return;
        }
        if(mLoadContext != null) {
            mLoadContext.cancel();
            mLoadContext = null;
        }
        // Pending preparation listeners are dropped here without being notified. A later result is
        // then ignored by onPreparationEnded.
        mIsPreparedForPresentation = false;
        mPendingPreparationListeners = null;
        final LoadState currentState = mInternalState;


        // The internal state is cleared on the executor, after tasks already queued there. It is
        // cleared only if no new run has replaced it meanwhile, so a startDownload issued right
        // after cancel keeps its new clone.
        mFileSystemExecutor.execute(new Runnable() {
            @Override
            public void run() {
                if (mInternalState == currentState) {
                    mInternalState = null;
                }
            }
        });

        mExternalState.setState(LoadState.State.INITIALIZED);
    }


    //deletes the ads stored for this issue
    public void willBeDeleted() {
        if(mInvalidated) {
            Log.error("Invalidated '" + this + "'.");
            return;
        }
        // The ad manager may be null, in which case no ads are deleted. Nothing else under the
        // base path is touched here.
        if(mAdManager != null) {
            InternalAccessor.deleteContainerInternal(mAdManager, getAdsContainerPath());
        }

    }

    /**
     * Calling it again does nothing. The flag is set first, so deferred callbacks and executor
     * tasks that check it stop before using the fields cleared below.
     */
    public void invalidate() {
        if(mInvalidated) {
            return;
        }
        mInvalidated = true;

        mBasePath = null;
        mAdManager = null;
        mFactory = null;
        mLoadDelegate = null;
        if(mLoadContext != null) {
            mLoadContext.cancel();
            mLoadContext = null;
        }
        mExternalState = null;

        // The ID and internal state are cleared on the executor, so tasks queued before invalidate
        // do not find them missing halfway through.
        mFileSystemExecutor.execute(new Runnable() {
            @Override
            public void run() {
                mIssueID = null;
                mInternalState = null;
            }
        });
    }


    /**
     * Requires an idle issue with no load context. Invalid arguments or state throw before any
     * field is changed. The URLs, variant and versions set here are what saveState writes and what
     * createLoadContext uses to name files.
     */
    public void startDownload(URL anArchiveURL, URL aMetadataURL, int anArchiveVersion, int aMetadataVersion, String aVariantName, boolean dataNeedsProcessing) {
        if(mInvalidated) {
            Log.error("Invalidated '" + this + "'.");
            return;
        }
        if(mExternalState == null){
            Log.error("External state is null.");
            return;
        }

        validateValuesNeededForDownload(anArchiveURL, aMetadataURL, anArchiveVersion, aMetadataVersion, aVariantName);

        // Later listener events are delivered through this handler, so the thread that calls this
        // method is the one that receives them.
        mCallbackHandler = AndroidVersionUtils.currentLooperHandler();
        mArchiveURL = anArchiveURL;
        mMetadataURL = aMetadataURL;
        mVariantName = aVariantName;
        mDataNeedsProcessing = dataNeedsProcessing;
        mExternalState.setState(LoadState.State.DOWNLOADING);
        mExternalState.setArchiveVersion(anArchiveVersion);
        mExternalState.setMetadataVersion(aMetadataVersion);
        // -1 marks the sizes as unknown. issueLoadContextReceivedRequiredArchiveDownloadSize fills
        // the archive size only while it is still 0 or less.
        mExternalState.setArchiveDownloadSize(-1);
        mExternalState.setMetadataDownloadSize(-1);

        // The clone is taken after the fields above are set, so both states start equal and are
        // kept in step by the paired updates in the listener.
        mInternalState = (LoadState) mExternalState.clone();

        // A null context from the factory is reported to the delegate as a load failure. The state
        // then stays DOWNLOADING with mLoadContext null.
        if(createLoadContext()) {
            mLoadContext.startDownload();
        }
        else {
            postLoadFailed(new Exception("could not create issue load context"));
        }
    }

    /**
     * Shared by startDownload and continueDownload. Both require INITIALIZED, no active context,
     * non-null URLs and variant name, and versions at or above the Issue minimums.
     */
    private void validateValuesNeededForDownload(URL anArchiveURL, URL aMetadataURL, int anArchiveVersion, int aMetadataVersion, String aVariantName) {
        if(mExternalState == null || mExternalState.getState() != LoadState.State.INITIALIZED ) {
            throw new IllegalStateException("State != INITIALIZED");
        }
        if(mLoadContext != null) {
            throw new IllegalStateException("LoadContext isn't null");
        }
        if(anArchiveURL == null){
            throw new IllegalArgumentException("archiveURL is null");
        }
        if(aMetadataURL == null){
            throw new IllegalArgumentException("metadataURL is null");
        }
        if (anArchiveVersion < Issue.ARCHIVE_VERSION_MINIMUM) {
            throw new IllegalArgumentException("Archive version must be more than minimum archive version");
        }
        if (aMetadataVersion < Issue.METADATA_VERSION_MINIMUM) {
            throw new IllegalArgumentException("Metadata version must be more than minimum metadata version");
        }
        if(aVariantName == null){
            throw new IllegalArgumentException("Variant name is null");
        }
    }

    /**
     * Continue a previously started download with a new load context
     */
    public void continueDownload() {
        if(mInvalidated) {
            Log.error("Invalidated '" + this + "'.");
            return;
        }
        if(mExternalState == null) {
            Log.error("External state is null.");
            return;
        }

        // Reuses the URLs and versions stored earlier, whether by startDownload or by loadState.
        // An issue never configured therefore fails here with IllegalArgumentException.
        validateValuesNeededForDownload(mArchiveURL, mMetadataURL, mExternalState.getArchiveVersion(),
                mExternalState.getMetadataVersion(), mVariantName);

        mCallbackHandler = AndroidVersionUtils.currentLooperHandler();
        mExternalState.setState(LoadState.State.DOWNLOADING);
        mInternalState = (LoadState) mExternalState.clone();

        if(createLoadContext()) {
            mLoadContext.continueDownload();
        }
        else {
            postLoadFailed(new Exception("could not create issue load context"));
        }
    }

    /**
     * Continue Processing,
     * the download must be done and no load context may be active
     */
    public void continueProcessing() {
        // Unlike the other entry points, an invalidated issue makes this method throw rather than
        // return.
        if (mInvalidated) {
            Log.error("Invalidated '" + this + "'.");
            throw new IllegalStateException("Invalidated");
        }
        if (mExternalState.getState() != LoadState.State.INITIALIZED) {
            throw new IllegalStateException("State != INITIALIZED");
        }
        if (mLoadContext != null) {
            throw new IllegalStateException("LoadContext isn't null");
        }
        if (mArchiveURL == null) {
            throw new IllegalStateException("archiveURL is null");
        }
        if (mMetadataURL == null) {
            throw new IllegalStateException("metadataURL is null");
        }
        if (mVariantName == null) {
            throw new IllegalStateException("Variant name is null");
        }
        if (!(mExternalState.isDoneDownloading())) {
            //The Download has not finished yet
            throw new IllegalStateException("Download isn't done yet.");
        }
        mCallbackHandler = AndroidVersionUtils.currentLooperHandler();
        mExternalState.setState(LoadState.State.PROCESSING);
        // Sets PROCESSING before cloning, so the internal copy also starts in PROCESSING. The
        // download and extraction flags restored earlier are kept.
        mInternalState = (LoadState) mExternalState.clone();

        if (createLoadContext()) {
            mLoadContext.continueProcessing();
        } else {
            postLoadFailed(new Exception("could not create issue load context"));
        }
    }

    /**
     * Creates the load context from the current versions and paths and attaches a listener. It
     * returns false if the factory returns null. For metadata version 3 and archive version 2, the
     * files are metadata-3.xml, partial_issue-3.json, contents-2 and archive-2.tar under the base
     * path.
     */
    private boolean createLoadContext() {
        if(mIssueID == null) throw new IllegalStateException("IssueID must be set");
        if(mBasePath == null) throw new IllegalStateException("BasePath must be set");

        mLoadContext = mFactory.createIssueLoadContext(
                mIssueID,
                mArchiveURL,
                mExternalState.getArchiveDownloadSize(),
                this.getLoadState().getArchiveVersion(),
                mDataNeedsProcessing,
                mMetadataURL,
                mExternalState.getMetadataDownloadSize(),
                this.getLoadState().getMetadataVersion(),
                mDataNeedsProcessing,
                new File(mBasePath, "metadata-"+mExternalState.getMetadataVersion()+".xml"),
                new File(mBasePath, "partial_issue-"+mExternalState.getMetadataVersion()+".json"),
                this.getDownloadPath(),
                this.getExtractionDirectory(),
                this.getAdsContainerPath(),
                this.getTarFile(),
                mCommonBitmapManagerInfoLoadListener
                );

        if(mLoadContext == null) {

            return false;
        }

        // Each callback first checks that the context is still current and the issue is not
        // invalidated. It checks again after every thread hop, because cancel, invalidate or a new
        // run can happen in between.
        mLoadContext.setListener(new IssueLoadContext.Listener() {

            // Per-context speed tracker. It is created lazily from responses or progress and
            // dropped on success or cleanup.
            SpeedTracker mSpeedTracker;

            // Writes the processed issue JSON atomically on the executor before marking processing
            // done. The flags are never saved without the file they describe. The main-thread half
            // then updates the coarse state and notifies the delegate.
            @Override
            public void issueLoadContextFinishedProcessing(final IssueLoadContext aLoadContext, final Issue issue, final byte[] jsonData, final boolean hasUnprocessedAdPages) {
                if(mLoadContext == aLoadContext && !mInvalidated) {
                    mFileSystemExecutor.execute(new Runnable() {
                        public void run() {
                            if (mLoadContext != aLoadContext || mInvalidated) {
                                return;
                            }

                            AtomicFile aFile = new AtomicFile(getIssueJSONFile());
                            FileOutputStream aStr = null;

                            try {
                                aStr = aFile.startWrite();
                                aStr.write(jsonData);
                                aFile.finishWrite(aStr);

                                mInternalState.setMandatoryPagesProcessed(true);
                                mInternalState.setHasUnprocessedAdPages(hasUnprocessedAdPages);
                                mInternalState.setDoneProcessing(true);

                                saveState();

                                mCallbackHandler.post(new Runnable() {
                                    @Override
                                    public void run() {

                                        if (mLoadContext != aLoadContext || mInvalidated) {
                                            return;
                                        }
                                        mExternalState.setMandatoryPagesProcessed(true);
                                        mExternalState.setHasUnprocessedAdPages(hasUnprocessedAdPages);
                                        mExternalState.setDoneProcessing(true);
                                        // A processed issue that differs from one already stored
                                        // makes this runnable throw instead of replacing it.
                                        if (mIssue != null && mIssue != issue) {
                                            throw new IllegalStateException("Issue instances don't match");
                                        }

                                        updateStateAfterEvent(mExternalState);

                                        postProcessingCompleted();
                                    }
                                });
                            } catch (IOException e) {
                                // On a write failure the partial file is discarded, the saved
                                // state is left unchanged, and the error goes back through
                                // issueLoadContextLoadFailed on the callback thread, which checks
                                // the context again.
                                Log.error("Failed saving issue.json to disk", e);
                                IOUtils.failSilently(aFile, aStr);
                                aFile.failWrite(aStr);
                                final Exception failure = new Exception(e);
                                mCallbackHandler.post(() -> issueLoadContextLoadFailed(aLoadContext, failure));
                            }
                        }
                    });
                }
            }

            // Called on a background thread. It returns null when the context is stale, the issue
            // is invalidated or no delegate is set. When the delegate's processor has both a key
            // and an IV, they are stored by issue ID so createTarIndex can later open the tar.
            @Override
            //called from background thread
            public DataProcessor issueLoadContextDataProcessor(IssueLoadContext aLoadContext, boolean generateIV) {
                if (mLoadContext != aLoadContext || mInvalidated || mLoadDelegate == null) {
                    return null;
                }
                DataProcessor dataProcessor = mLoadDelegate.dataProcessorForLibraryIssue(LibraryIssue.this, generateIV);
                String key = dataProcessor.getKey();
                String iv = dataProcessor.getIv();
                if (key != null && iv != null) {
                    mTarKeyStore.put(mIssueID, key, iv);
                }
                return dataProcessor;
            }

            // The download flag is saved first. Only then is the download directory removed (if
            // extraction is also done) and the readiness marker file written.
            @Override
            public void issueLoadContextDownloadComplete(IssueLoadContext aLoadContext) {
                if(mLoadContext == aLoadContext && !mInvalidated) {
                    mFileSystemExecutor.execute(new Runnable() {
                        @Override
                        public void run() {
                            if(mLoadContext != aLoadContext || mInvalidated) {
                                return;
                            }

                            mInternalState.setDoneDownloading(true);
                            saveState();
                            checkForDeletingDownloadedArchiveFromState(mInternalState);
                            File readyFile = new File(mBasePath, IS_READY_FOR_PREPARATION_FILE_NAME);
                            try {
                                if (!readyFile.exists() && !readyFile.createNewFile()) {
                                    Log.error( "Unable to create " + IS_READY_FOR_PREPARATION_FILE_NAME + " file");
                                }
                            } catch (IOException e) {
                                Log.error("Error creating " + IS_READY_FOR_PREPARATION_FILE_NAME + " file:" + e );
                            }

                            mCallbackHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    if(mLoadContext != aLoadContext || mInvalidated) {
                                        return;
                                    }

                                    // updateStateAfterEvent turns this into PROCESSING, unless
                                    // processing is already recorded as done.
                                    mExternalState.setDoneDownloading(true);
                                    updateStateAfterEvent(mExternalState);
                                    postDownloadCompleted();
                                }
                            });
                        }
                    });
                }

            }

            // Success sets PROCESSED directly instead of deriving it from the flags. Cleanup then
            // releases the context, so the issue is idle again for later continue calls.
            @Override
            public void issueLoadContextLoadSucceeded(final IssueLoadContext aLoadContext) {
                if(mLoadContext == aLoadContext && !mInvalidated) {
                    mFileSystemExecutor.execute(new Runnable() {
                        @Override
                        public void run() {
                            if(mLoadContext != aLoadContext || mInvalidated) {
                                return;
                            }

                            mInternalState.setMandatoryPagesProcessed(true);
                            saveState();
                            mCallbackHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    if(mLoadContext != aLoadContext || mInvalidated) {
                                        return;
                                    }

                                    mExternalState.setMandatoryPagesProcessed(true);
                                    mExternalState.setState(LoadState.State.PROCESSED);
                                    mSpeedTracker = null;
                                    cleanupDownload();
                                    postLoadSucceeded();
                                }
                            });
                        }
                    });
                }
            }

            // Releases the load context and internal state and resets the progress counters.
            // Expected bytes go back to -1. This must run on the main thread, since mLoadContext
            // is compared there.
            private void cleanupDownload() {
                Assertions.assertMainThread();

                mLoadContext = null;

                mExternalState.setHasDownloadBegun(false);
                mExternalState.setBytesDownloadedBeforeResume(0);
                mExternalState.setTotalBytesDownloaded(0);
                mExternalState.setExpectedTotalBytes(-1);
                mExternalState.setProcessingProgress(0f);

                mInternalState = null;

                mSpeedTracker = null;
            }

            // Unlike most callbacks, this one runs directly on the calling thread. In this file it
            // is reached through the post made after a failed JSON write.
            @Override
            public void issueLoadContextLoadFailed(IssueLoadContext aLoadContext, final Exception didFailWithError) {
                if(mLoadContext != aLoadContext || mInvalidated) {
                    return;
                }

                cleanupDownload();
                mExternalState.setState(LoadState.State.INITIALIZED);

                // Routes the error to any pending preparation round before the delegate hears of
                // the failure.
                onPreparationEnded(null, didFailWithError, false);

                postLoadFailed(didFailWithError);
            }

            // Only notifies the delegate; state is left as it is. After cancel, mLoadContext is
            // already null, so this check drops the cancel event for that context.
            @Override
            public void issueLoadContextLoadCancelled(IssueLoadContext aLoadContext) {
                if(mLoadContext != aLoadContext || mInvalidated) {
                    return;
                }

                postLoadCancelled();
            }

            @Override
            public void issueLoadContextStartedDownload(IssueLoadContext aLoadContext) {
                issueLoadContextStartedOrResumedDownload(aLoadContext, false);
            }

            @Override
            public void issueLoadContextResumedDownload(IssueLoadContext aLoadContext) {
                issueLoadContextStartedOrResumedDownload(aLoadContext, true);
            }

            // Marks that bytes have started to flow. hasDownloadBegun is not part of state.json,
            // so the mark is lost when state is reloaded.
            private void issueLoadContextStartedOrResumedDownload(final IssueLoadContext aLoadContext, final Boolean resumed) {
                if(mLoadContext != aLoadContext || mInvalidated) {
                    return;
                }

                mFileSystemExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        if (mLoadContext != aLoadContext || mInvalidated) {
                            return;
                        }

                        mInternalState.setHasDownloadBegun(true);

                        mCallbackHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (mLoadContext != aLoadContext || mInvalidated) {
                                    return;
                                }

                                mExternalState.setHasDownloadBegun(true);
                                if (resumed) {
                                    postResumedDownload();
                                } else {
                                    postStartedDownload();
                                }
                            }
                        });
                    }
                });
            }

            // Handled only on the callback thread. The bytes downloaded before a resume are kept
            // in the external state, and nothing is saved.
            @Override
            public void issueLoadContextReceivedResponse(IssueLoadContext aLoadContext, boolean aResumable, long aBytesDownloadedBeforeResume) {
                if (mLoadContext != aLoadContext || mInvalidated) {
                    return;
                }

                if(mSpeedTracker == null) {
                    mSpeedTracker = new SpeedTracker();
                }
                mExternalState.setBytesDownloadedBeforeResume(aBytesDownloadedBeforeResume);
                postDownloadReceivedResponse(aResumable, aBytesDownloadedBeforeResume);
            }

            // Both states accept the size only while it is 0 or less, so a size restored from an
            // earlier session is kept. For example, starting from -1, a report of 5000000 sets
            // both the archive size and the expected total bytes to 5000000.
            @Override
            public void issueLoadContextReceivedRequiredArchiveDownloadSize(final IssueLoadContext aLoadContext, final long anArchiveDownloadSize) {
                if(mLoadContext != aLoadContext || mInvalidated) {
                    return;
                }

                mFileSystemExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        if (mLoadContext != aLoadContext || mInvalidated) {
                            return;
                        }

                        long internalArchiveDownloadSize = mInternalState.getArchiveDownloadSize();
                        if (internalArchiveDownloadSize <= 0) {
                            mInternalState.setArchiveDownloadSize(anArchiveDownloadSize);
                        }

                        long internalExpectedTotalBytes = mInternalState.getExpectedTotalBytes();
                        if (internalExpectedTotalBytes <= 0) {
                            mInternalState.setExpectedTotalBytes(mInternalState.getArchiveDownloadSize());
                        }

                        saveState();

                        mCallbackHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                if(mLoadContext != aLoadContext || mInvalidated) {
                                    return;
                                }

                                long externalArchiveDownloadSize = mExternalState.getArchiveDownloadSize();
                                if (externalArchiveDownloadSize <= 0) {
                                    mExternalState.setArchiveDownloadSize(anArchiveDownloadSize);
                                }

                                long externalExpectedTotalBytes = mExternalState.getExpectedTotalBytes();
                                if (externalExpectedTotalBytes <= 0) {
                                    mExternalState.setExpectedTotalBytes(mExternalState.getArchiveDownloadSize());
                                }

                                postDownloadReceivedRequiredArchieDownloadSize(anArchiveDownloadSize);
                            }
                        });
                    }
                });
            }

            // The state is saved only when a positive expected total differs from the stored one,
            // not on every progress tick. The main-thread half feeds the cumulative byte count to
            // the speed tracker.
            @Override
            public void issueLoadContextProgressedDownload(final IssueLoadContext aLoadContext, final long aTotalBytesDownloaded, final long anExpectedTotalBytes) {
                if(mLoadContext != aLoadContext || mInvalidated) {
                    return;
                }

                mFileSystemExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        if (mLoadContext != aLoadContext || mInvalidated) {
                            return;
                        }

                        if (anExpectedTotalBytes > 0 && anExpectedTotalBytes != mInternalState.getExpectedTotalBytes()) {
                            mInternalState.setExpectedTotalBytes(anExpectedTotalBytes);
                            saveState();
                        }

                        mCallbackHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (mLoadContext != aLoadContext || mInvalidated) {
                                    return;
                                }

                                if (aTotalBytesDownloaded > 0) {
                                    if (mSpeedTracker == null) {
                                        mSpeedTracker = new SpeedTracker();
                                    }
                                    mSpeedTracker.addCurrentByteCount(aTotalBytesDownloaded);
                                }

                                // The speed stays -1 until the tracker exists, which happens after
                                // the first response or the first positive byte count.
                                float downloadSpeed = -1f;
                                if (mSpeedTracker != null) {
                                    downloadSpeed = (float) mSpeedTracker.getCurrentSpeed();
                                }
                                mExternalState.setCurrentDownloadSpeed(downloadSpeed);
                                mExternalState.setTotalBytesDownloaded(aTotalBytesDownloaded);

                                if (anExpectedTotalBytes > 0) {
                                    mExternalState.setExpectedTotalBytes(anExpectedTotalBytes);
                                }

                                postDownloadProgressed(aTotalBytesDownloaded, anExpectedTotalBytes);
                            }
                        });
                    }
                });
            }


            // Records extraction on both states, but does not recompute the coarse state or notify
            // the delegate.
            @Override
            public void issueLoadContextFinishedExtracting(final IssueLoadContext aLoadContext) {
                if(mLoadContext != aLoadContext || mInvalidated) {
                    return;
                }

                mFileSystemExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        if (mLoadContext != aLoadContext || mInvalidated) {
                            return;
                        }

                        mInternalState.setDoneExtracting(true);
                        saveState();
                        mCallbackHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (mLoadContext == aLoadContext && !mInvalidated) {
                                    mExternalState.setDoneExtracting(true);
                                }
                            }
                        });
                    }
                });
            }

            // Only the stale check is done; metadata arrival changes nothing here.
            @Override
            public void issueLoadContextMetadataDownloaded(IssueLoadContext aLoadContext) {
                if(mLoadContext != aLoadContext || mInvalidated) {
                    return;
                }
            }

            // Processing progress is updated in memory only; it is not written to state.json.
            @Override
            public void issueLoadContextProgressedProcessing(final IssueLoadContext aLoadContext, final float aProcessingProgress) {
                if(mLoadContext != aLoadContext || mInvalidated) {
                    return;
                }

                mFileSystemExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        if (mLoadContext != aLoadContext || mInvalidated) {
                            return;
                        }

                        mInternalState.setProcessingProgress(aProcessingProgress);

                        mCallbackHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                if(mLoadContext != aLoadContext || mInvalidated) {
                                    return;
                                }

                                mExternalState.setProcessingProgress(aProcessingProgress);
                            }
                        });
                    }
                });
            }

            // After the mandatory pages are saved, the issue is stored. A preparation round
            // already waiting is finished directly; otherwise the delegate is told the issue can
            // now be prepared.
            @Override
            public void issueLoadContextIssueReadyToBeOpened(final IssueLoadContext aLoadContext, final Issue anIssue) {
                if(mLoadContext != aLoadContext || mInvalidated) {
                    return;
                }

                mFileSystemExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        if (mLoadContext != aLoadContext || mInvalidated) {
                            return;
                        }

                        mInternalState.setMandatoryPagesProcessed(true);
                        saveState();
                        mCallbackHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (mLoadContext != aLoadContext || mInvalidated) {
                                    return;
                                }

                                mExternalState.setMandatoryPagesProcessed(true);
                                mIssue = anIssue;

                                if (mIssue.isNativeRenderVariant() && mCommonBitmapManagerInfoLoadListener != null) {
                                    mCommonBitmapManagerInfoLoadListener.loadedCommonBitmapManagerInfoForIssue(mIssue);
                                }

                                if (mPendingPreparationListeners != null) {
                                    onPreparationEnded(mIssue, null, true);
                                } else {
                                    postIssueReadyForPreparation();

                                }
                            }
                        });
                    }
                });
            }
        });


        return true;
    }

    private File getStateFile() {
        return new File(mBasePath, "state.json");
    }

    private File getDownloadPath() {
        return new File(mBasePath, "download");
    }

    /**
     * Returns null when there is no base path or the archive version is 0 or less, for example on
     * a fresh issue. This blocks readiness and the non-tar file source.
     */
    private File getExtractionDirectory() {
        if(mBasePath == null || mExternalState.getArchiveVersion() <= 0) {
            return null;
        }
        return new File(mBasePath, "contents-" + mExternalState.getArchiveVersion());
    }

    /**
     * Named by metadata version, so a new metadata version reads and writes a different issue
     * file.
     */
    private File getIssueJSONFile() {return new File(mBasePath, "issue-" + mExternalState.getMetadataVersion() + ".json"); }

    private File getTarFile() {
        return new File(mBasePath, "archive-"+mExternalState.getArchiveVersion()+".tar");
    }

    //main directory for storing ads ready for use
    private File getAdsContainerPath() {
        // Used for ad lookups, for the ad container given to the load context, and for deletion in
        // willBeDeleted.
        return new File(mBasePath, "ads");
    }

    /**
     * Every key is required, since JSONObject getters throw on missing keys. A wrong file format
     * version, a malformed URL or versions below the Issue minimums throw too. loadMetadata turns
     * any of these into a returned Exception.
     */
    private void loadState(JSONObject issueState) throws JSONException, MalformedURLException {
        if (issueState.getInt("issueFileFormatVersion") != Issue.CURRENT_FILE_FORMAT_VERSION) {
            throw new IllegalArgumentException("Wrong issue file format version");
        }
        // Fields are assigned before validation, so a rejected file can leave some of them
        // changed.
        mIssueID = issueState.getString("issueID");
        mArchiveURL = new URL(issueState.getString("archiveURL"));
        mMetadataURL = new URL(issueState.getString("metadataURL"));
        mVariantName = issueState.getString("variantName");
        mDataNeedsProcessing = issueState.getBoolean("dataNeedsProcessing");
        mExternalState.setMetadataVersion(issueState.getInt("metadataVersion"));
        mExternalState.setArchiveVersion(issueState.getInt("archiveVersion"));
        mExternalState.setMetadataDownloadSize(issueState.getLong("metadataDownloadSize"));
        mExternalState.setArchiveDownloadSize(issueState.getLong("archiveDownloadSize"));
        mExternalState.setDoneDownloading(issueState.getBoolean("isDoneDownloading"));
        mExternalState.setDoneExtracting(issueState.getBoolean("isDoneExtracting"));
        mExternalState.setDoneProcessing(issueState.getBoolean("isDoneProcessing"));
        mExternalState.setExpectedTotalBytes(issueState.getLong("expectedTotalBytes"));
        mExternalState.setHasUnprocessedAdPages(issueState.getBoolean("hasUnprocessedAdPages"));

        if(mIssueID == null || mVariantName == null
                || mExternalState.getMetadataVersion() < Issue.METADATA_VERSION_MINIMUM
                || mExternalState.getArchiveVersion() < Issue.ARCHIVE_VERSION_MINIMUM) {
            Log.error("Invalid state JSON '" + issueState + "'.");
            throw new IllegalArgumentException("Invalid state JSON is missing/has invalid params");
        }
    }

    private void checkForDeletingDownloadedArchiveFromState(LoadState aState) {
        if (aState.isDoneDownloading() && aState.isDoneExtracting()) {
            Log.info("Deleting download path '" + getDownloadPath() + "'.");
            Helpers.deleteDirectory(getDownloadPath());
        }
    }

    /**
     * Builds the persisted form from mInternalState and the URL fields. Speed, progress, bytes
     * downloaded and hasDownloadBegun are not included.
     */
    private JSONObject stateJSONRepresentation() throws JSONException {
        JSONObject issueState = new JSONObject();
        issueState.put("issueID", mIssueID);
        issueState.put("archiveURL", mArchiveURL.toString());
        issueState.put("metadataURL", mMetadataURL.toString());
        issueState.put("variantName", mVariantName);
        issueState.put("issueFileFormatVersion", Issue.CURRENT_FILE_FORMAT_VERSION);
        issueState.put("dataNeedsProcessing", mDataNeedsProcessing);
        issueState.put("metadataVersion", mInternalState.getMetadataVersion());
        issueState.put("archiveVersion", mInternalState.getArchiveVersion());
        issueState.put("metadataDownloadSize", mInternalState.getMetadataDownloadSize());
        issueState.put("archiveDownloadSize", mInternalState.getArchiveDownloadSize());
        issueState.put("isDoneDownloading", mInternalState.isDoneDownloading());
        issueState.put("isDoneExtracting", mInternalState.isDoneExtracting());
        issueState.put("isDoneProcessing", mInternalState.isDoneProcessing());
        issueState.put("expectedTotalBytes", mInternalState.getExpectedTotalBytes());
        issueState.put("hasUnprocessedAdPages", mInternalState.hasUnprocessedAdPages());
        return issueState;
    }

    /**
     * AtomicFile keeps the previous state.json until finishWrite commits. On a write error,
     * failWrite restores it. All exceptions end in a log entry, so callers continue with their
     * in-memory state.
     */
    private void saveState() {
        try {
            String jsonText = stateJSONRepresentation().toString();

            AtomicFile aFile = new AtomicFile(getStateFile());
            FileOutputStream aStr = aFile.startWrite();
            try {
                aStr.write(jsonText.getBytes());
                aFile.finishWrite(aStr);
            } catch (IOException e) {
                aFile.failWrite(aStr);
                throw e;
            }
        } catch (Exception e) {
            Log.error("Saving state failed", e);
        }
    }

    /**
     * The post helpers each skip delivery after invalidate or when no delegate is set. They run on
     * whichever thread calls them, the callback handler's in this file.
     */
    private void postLoadSucceeded() {
        if(!mInvalidated) {
            Log.info("Issue load succeeded.");
            if(mLoadDelegate != null) {
                this.mLoadDelegate.libraryIssueLoadSucceeded(this);
            }
        }
    }

    private void postLoadFailed(Exception error) {
        if(!mInvalidated) {
            Log.error("Issue load failed with error '" + error + "'.");
            if(mLoadDelegate != null) {
                this.mLoadDelegate.libraryIssueLoadFailed(this, error);
            }
        }
    }

    private void postStartedDownload() {
        if(!mInvalidated) {
            Log.info("Issue download began.");
            if(mLoadDelegate != null) {
                this.mLoadDelegate.libraryIssueStartedDownload(this);
            }
        }
    }

    private void postResumedDownload() {
        if(!mInvalidated) {
            Log.info("Issue download resumed.");
            if(mLoadDelegate != null) {
                this.mLoadDelegate.libraryIssueResumedDownload(this);
            }
        }
    }

    private void postDownloadCompleted() {
        if(!mInvalidated) {
            Log.info("Download complete.");
            if(mLoadDelegate != null) {
                this.mLoadDelegate.libraryIssueDownloadCompleted(this);
            }        }
    }

    private void postLoadCancelled() {
        if(!mInvalidated) {
            if(mLoadDelegate != null) {
                this.mLoadDelegate.libraryIssueLoadCancelled(this);
            }
        }
    }

    private void postDownloadReceivedResponse(boolean resumable, long bytesDownloadedBeforeResume) {
        if(!mInvalidated) {
            if(mLoadDelegate != null) {
                this.mLoadDelegate.libraryIssueReceivedResponse(this, resumable, bytesDownloadedBeforeResume);
            }
        }
    }

    private void postDownloadReceivedRequiredArchieDownloadSize(long aSize) {
        if(!mInvalidated) {
            if(mLoadDelegate != null) {
                this.mLoadDelegate.libraryIssueReceivedRequiredArchiveDownloadSize(this, aSize);
            }
        }
    }

    private void postDownloadProgressed(long bytesDownloaded, long expectedTotalBytes) {
        if(!mInvalidated) {
            if(mLoadDelegate != null) {
                this.mLoadDelegate.libraryIssueDownloadProgressed(this, bytesDownloaded, expectedTotalBytes);
            }
        }
    }

    private void postIssueReadyForPreparation() {
        if(!mInvalidated) {
            // Readiness is only checked and logged; the delegate is notified either way.
            if(!isReadyToBePreparedForPresentation()) {
                Log.error("Posting libraryIssueReadyForPresentationPreparation when not actually ready.");
            }

            Log.info("Issue ready for presentation.");

            if(mLoadDelegate != null) {
                this.mLoadDelegate.libraryIssueReadyForPresentationPreparation(LibraryIssue.this);
            }
        }
    }

    private void postProcessingCompleted() {
        if(!mInvalidated) {
            if(mLoadDelegate != null) {
                this.mLoadDelegate.libraryIssueFinishedProcessing(LibraryIssue.this);
            }        }
    }

    @Override
    public String toString() {
        return "LibraryIssue{" +
                "mIssueID='" + mIssueID + '\'' +
                ", mBasePath=" + mBasePath +
                ", mAdManager=" + mAdManager +
                ", mFactory=" + mFactory +
                ", mFileSystemExecutor=" + mFileSystemExecutor +
                ", mInvalidated=" + mInvalidated +
                ", mLoadDelegate=" + mLoadDelegate +
                ", mExternalState=" + mExternalState +
                ", mInternalState=" + mInternalState +
                ", mIssue=" + mIssue +
                ", mCallbackHandler=" + mCallbackHandler +
                ", mLoadContext=" + mLoadContext +
                ", mArchiveURL=" + mArchiveURL +
                ", mMetadataURL=" + mMetadataURL +
                ", mVariantName='" + mVariantName + '\'' +
                ", mDataNeedsProcessing=" + mDataNeedsProcessing +
                ", mIsPreparedForPresentation=" + mIsPreparedForPresentation +
                ", mPendingPreparationListeners=" + mPendingPreparationListeners +
                '}';
    }

    /**
     * Callbacks come from the callback handler's thread, except dataProcessorForLibraryIssue. That
     * method is called from the load context's background thread, and both the key and the IV it
     * returns are saved for later tar access.
     */
    public interface LoadDelegate {
        void libraryIssueFinishedProcessing(LibraryIssue anIssue);

        void libraryIssueLoadSucceeded(LibraryIssue anIssue);
        void libraryIssueLoadFailed(LibraryIssue anIssue, Exception anError);
        void libraryIssueStartedDownload(LibraryIssue anIssue);

        void libraryIssueReadyForPresentationPreparation(LibraryIssue anIssue);
        void libraryIssueResumedDownload(LibraryIssue anIssue);

        /**
         * @param aResumable whether the download can be resumed
         */
        void libraryIssueReceivedResponse(LibraryIssue anIssue, boolean aResumable, long bytesDownloadedBeforeResume);

        void libraryIssueReceivedRequiredArchiveDownloadSize(LibraryIssue anIssue, long requiredDownloadSize);

        void libraryIssueDownloadProgressed(LibraryIssue anIssue, long bytesDownloaded, long expectedTotalBytes);

        void libraryIssueDownloadCompleted(LibraryIssue anIssue);
        void libraryIssueLoadCancelled(LibraryIssue anIssue);
        DataProcessor dataProcessorForLibraryIssue(LibraryIssue anIssue, boolean generateIV);
    }

}
