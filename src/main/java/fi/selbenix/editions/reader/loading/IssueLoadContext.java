/*
 * Loads one issue. It fetches the metadata and the archive side by side, gives the archive and the
 * serialized metadata to an IssueProcessor, tracks the ad downloads that processor reports, and
 * reports each step through a single Listener. Callbacks from the download and processor objects
 * set completion flags for the archive, metadata, ads and processing. After each one, the check
 * methods decide whether to start processing, announce the issue as openable, report the download
 * as complete, or report overall success. Metadata is serialized on a private single-thread
 * executor and written on the shared file system executor, and the resulting flag changes are
 * posted back to the main thread. One of startDownload, continueDownload or continueProcessing
 * starts a run from the initialized state, and failure, cancellation and success each end in
 * clearState, which returns to that state.
 */
package fi.selbenix.editions.reader.loading;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import androidx.core.util.AtomicFile;

import fi.selbenix.ads.AdManager;
import fi.selbenix.common.Assertions;
import fi.selbenix.common.Log;
import fi.selbenix.common.interfaces.IUrlDownloadQueue;
import fi.selbenix.common.utils.RichieErrorReporting;
import fi.selbenix.editions.reader.TarKeyStore;
import fi.selbenix.editions.reader.model.Issue;
import fi.selbenix.editions.reader.rendering.RuleEngine;
import fi.selbenix.editions.reader.util.IOUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public class IssueLoadContext {

    /**
     * Lifecycle of one load: INITIALIZED, then DOWNLOADING, then PROCESSING, then PROCESSED.
     * clearState sets it back to INITIALIZED, and the three entry methods assert that value.
     */
    private enum State {
        INVALID,
        INITIALIZED, // Either never been used, or state has been cleared.
        DOWNLOADING,
        PROCESSING,
        PROCESSED // Success!
    }

    /**
     * Receives every event of a load. issueLoadContextDataProcessor is asked here only for the
     * metadata download, with usesMetadataKey set to true, and only when the metadata needs
     * processing.
     */
    public interface Listener {
        DataProcessor issueLoadContextDataProcessor(IssueLoadContext issueLoadContext, boolean usesMetadataKey);
        void issueLoadContextStartedDownload(IssueLoadContext issueLoadContext);
        void issueLoadContextResumedDownload(IssueLoadContext issueLoadContext);
        void issueLoadContextLoadFailed(IssueLoadContext issueLoadContext, Exception error);
        void issueLoadContextLoadSucceeded(IssueLoadContext issueLoadContext);
        void issueLoadContextLoadCancelled(IssueLoadContext issueLoadContext);
        void issueLoadContextReceivedResponse(IssueLoadContext issueLoadContext, boolean hasPartialData, long bytesDownloadedBeforeResume);
        void issueLoadContextProgressedDownload(IssueLoadContext issueLoadContext, long bytesDownloaded, long bytesExpected);
        void issueLoadContextProgressedProcessing(IssueLoadContext issueLoadContext, float fraction);
        void issueLoadContextReceivedRequiredArchiveDownloadSize(IssueLoadContext issueLoadContext, long archiveDownloadSize);
        void issueLoadContextFinishedExtracting(IssueLoadContext issueLoadContext);
        void issueLoadContextMetadataDownloaded(IssueLoadContext issueLoadContext);
        void issueLoadContextIssueReadyToBeOpened(IssueLoadContext issueLoadContext, Issue issue);
        void issueLoadContextFinishedProcessing(IssueLoadContext issueLoadContext, Issue issue, byte[] jsonData, boolean hasUnprocessedAdPages);
        void issueLoadContextDownloadComplete(IssueLoadContext issueLoadContext);
    }

    /**
     * Checked by the entry methods and by cancel(). A successful load also ends in INITIALIZED,
     * because checkDidSucceed calls clearState.
     */
    private State mState;
    private MetadataDownload mMetadataDownload;
    private IssueDownload mIssueDownload;
    private IssueProcessor mIssueProcessor;
    /**
     * Fixed file named Archive.tar inside the download directory. It receives the archive bytes
     * and is renamed to mTarFile once the size checks pass.
     */
    private final File mDownloadDestinationFile;
    private final File mTarFile;
    private File mDownloadDestinationDirectory;
    private File mExtractionDirectory;
    private IUrlDownloadQueue mUrlDownloadQueue;
    private Executor mFileSystemExecutor;
    private Executor mBackgroundExecutor;
    private File mAdsContainerDir;
    private Listener mListener;
    private Handler mMainThreadHandler;
    private URL mArchiveURL;
    private long mArchiveDownloadSize;
    private int mArchiveVersion;
    /**
     * When true, checkStartingIssueProcessor looks up a key and IV for this issue ID in
     * mTarKeyStore before it begins processing.
     */
    private boolean mArchiveDataNeedsProcessing;
    private URL mMetadataURL;
    private long mMetadataDownloadSize;
    private int mMetadataVersion;
    private boolean mMetadataNeedsProcessing;
    private File mMetadataXMLPath;
    private File mPartialIssueJSONPath;
    private String mIssueID;
    private long mTotalBytesDownloaded;
    private long mTotalBytesExpected;
    private long mArchiveBytesDownloaded;
    private long mAdBytesDownloaded;
    private long mAdBytesExpected;
    private float mProcessingProgress;
    /**
     * The four completion flags below are read together by the check methods. Each check acts only
     * when every flag it needs is set, so the callback that sets the last needed flag is the one
     * that triggers it.
     */
    private boolean mArchiveDownloaded;
    private boolean mAdsDownloaded;
    private boolean mMetadataDownloaded;
    private boolean mIssueProcessed;
    private RuleEngine mRuleEngine;
    private boolean mCancelled;
    private Issue mProcessedIssue;
    private Issue mMetadataIssue;
    /**
     * Makes the ready-to-open notice one-shot for each run; the entry methods clear it.
     */
    private boolean mHasNotifiedOfIssueReadyToBeOpened;
    /**
     * Baseline subtracted from the byte counts sent to the listener; -1 means it has not been
     * chosen yet. Once set it is kept for all later calls, because no method here resets it.
     */
    private long mByteCountAtStartOfTellingRealProgress = -1;
    private long mBytesDownloadedBeforeResume;
    /**
     * Time in milliseconds since boot of the first archive response. It stays 0 until then, and
     * notifyDownloadProgressed uses it to tell whether a response came within the last 1.5
     * seconds.
     */
    private long mFirstDownloadResponseTime;
    private AdManager mAdManager;
    private CommonBitmapManagerInfoLoadListener mCommonBitmapManagerInfoLoadListener;
    private final TarKeyStore mTarKeyStore;
    /**
     * Stores the configuration, names the temporary archive file, and creates the ads and download
     * directories if they are missing. It throws IllegalStateException when mkdirs fails, so a
     * context is only built when both directories exist.
     */
    public IssueLoadContext(RuleEngine ruleEngine, AdManager adManager, String issueId, URL issueURL, long issueSize,
                            int issuePackageVersion, boolean itemNeedsProcessing, URL metadataDownloadURL,
                            long metadataSize, int metadataVersion, boolean metadataNeedsProcessing, File metadataXMLPath,
                            File partialIssueJsonPath, File downloadDestinationDirectory, File extractionDirectory,
                            File adsContainerDir, File tarFile, IUrlDownloadQueue downloadQueue, Executor fileSystemExecutor, CommonBitmapManagerInfoLoadListener commonBitmapManagerInfoLoadListener, TarKeyStore tarKeyStore) {
        mRuleEngine = ruleEngine;
        mAdManager = adManager;

        mIssueID = issueId;
        mArchiveURL = issueURL;
        mArchiveDownloadSize = issueSize;
        mArchiveVersion = issuePackageVersion;
        mArchiveDataNeedsProcessing = itemNeedsProcessing;

        mMetadataURL = metadataDownloadURL;
        mMetadataDownloadSize = metadataSize;
        mMetadataVersion = metadataVersion;
        mMetadataNeedsProcessing = metadataNeedsProcessing;
        mMetadataXMLPath = metadataXMLPath;
        mPartialIssueJSONPath = partialIssueJsonPath;

        mDownloadDestinationDirectory = downloadDestinationDirectory;
        mExtractionDirectory = extractionDirectory;
        mAdsContainerDir = adsContainerDir;
        mDownloadDestinationFile = new File(mDownloadDestinationDirectory, "Archive.tar");
        mTarFile = tarFile;

        mUrlDownloadQueue = downloadQueue;
        mFileSystemExecutor = fileSystemExecutor;

        mState = State.INITIALIZED;
        // A single-thread executor per context, so the metadata serialization steps for this issue
        // run one at a time in order.
        // Its thread exits when idle, so contexts that are no longer used do not keep threads alive.
        ThreadPoolExecutor backgroundExecutor = new ThreadPoolExecutor(1, 1, 60L, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
        backgroundExecutor.allowCoreThreadTimeOut(true);
        mBackgroundExecutor = backgroundExecutor;
        // Posts work from the executor threads back to the main thread, where the state fields are
        // updated.
        mMainThreadHandler = new Handler(Looper.getMainLooper());

        if (!mAdsContainerDir.exists()) {
            final boolean success = mAdsContainerDir.mkdirs();
            if (!success) {
                throw new IllegalStateException("unable to create ads container directory: " + mAdsContainerDir);
            }
        }

        if (!mDownloadDestinationDirectory.exists()) {
            final boolean success = mDownloadDestinationDirectory.mkdirs();
            if (!success) {
                throw new IllegalStateException("unable to create download directory: " + mDownloadDestinationDirectory);
            }
        }
        mCommonBitmapManagerInfoLoadListener = commonBitmapManagerInfoLoadListener;
        mTarKeyStore = tarKeyStore;
    }

    /**
     * Starts a fresh load and clears all completion flags, including the ads flag. Since
     * mMetadataDownloaded is cleared, startOrContinueDownload always fetches the metadata again.
     */
    public void startDownload() {
        Assertions.assertTrue(mState == State.INITIALIZED);

        mMetadataDownloaded = false;
        mAdsDownloaded = false;
        mArchiveDownloaded = false;
        mCancelled = false;
        mHasNotifiedOfIssueReadyToBeOpened = false;

        startOrContinueDownload(false);
    }

    /**
     * Resumes an interrupted archive download. Unlike startDownload it leaves mAdsDownloaded as it
     * was; the metadata flag is cleared, so the metadata is fetched again.
     */
    public void continueDownload() {
        Assertions.assertTrue(mState == State.INITIALIZED);

        mCancelled = false;
        mMetadataDownloaded = false;
        mArchiveDownloaded = false;
        mHasNotifiedOfIssueReadyToBeOpened = false;
        startOrContinueDownload(true);
    }

    /**
     * Skips all downloading. It marks the archive and metadata as present, builds a processor and
     * begins it at once, because checkStartingIssueProcessor sees the metadata flag already set.
     * The tar file and the partial issue JSON must therefore already be on disk.
     */
    public void continueProcessing() {
        Assertions.assertTrue(mState == State.INITIALIZED);

        mCancelled = false;
        mArchiveDownloaded = true;
        mMetadataDownloaded = true;
        mHasNotifiedOfIssueReadyToBeOpened = false;

        mRuleEngine.downloadBegan(mIssueID);

        mState = State.PROCESSING;
        startProcessing();
        checkStartingIssueProcessor();
    }

    public void setListener(Listener listener) {
        mListener = listener;
    }
    public boolean isDownloading() {
        return mState == State.DOWNLOADING;
    }
    public boolean isCancelled() {
        return mCancelled;
    }

    public String getIssueID() {
        return mIssueID;
    }

    public File getExtractionDirectory() {
        return mExtractionDirectory;
    }

    public long getExpectedArchiveDownloadSize() {
        return mArchiveDownloadSize;
    }

    public long getAdBytesDownloaded() {
        return mAdBytesDownloaded;
    }

    /**
     * Does nothing once the context is back in INITIALIZED, which covers a load that never
     * started, one that was cancelled, one that failed, and one that succeeded. mCancelled is set
     * before clearState, so posted runnables and late callbacks that check it return without
     * acting.
     */
    public void cancel() {
        if (mState == State.PROCESSED || mState == State.INITIALIZED) {
            // Already finished/cancelled. Silently ignore.
            return;
        }
        mCancelled = true;
        clearState();
        mListener.issueLoadContextLoadCancelled(this);
    }

    /**
     * Builds the metadata download on the private background executor. On success it checks
     * versions, serializes the result, writes it to disk, and only then marks the metadata as
     * downloaded on the main thread.
     */
    private void startMetadataDownload() {
        mMetadataDownload = new MetadataDownload(mUrlDownloadQueue, mBackgroundExecutor);
        mMetadataDownload.setListener(new MetadataDownload.Listener() {
            @Override
            public void metadataDownloadDidStart(MetadataDownload metadataDownload) {
            }

            @Override
            public void metadataDownloadDidSucceed(MetadataDownload metadataDownload, final byte[] downloadedBytes, final Issue issue) {
                // The downloaded issue must carry exactly the metadata and package versions this
                // context was built with. For example, expecting 3/7 and receiving 3/8 fails the
                // whole load.
                if (issue.getMetadataVersion() != mMetadataVersion ||
                        issue.getPackageVersion() != mArchiveVersion) {
                    Log.error("Metadata and/or archive versions don't match: given " + mMetadataVersion + "/" + mArchiveVersion + ", got from issue " + issue.getMetadataVersion() + "/" + issue.getPackageVersion());
                    failedWithError(new Exception("Metadata and/or archive versions don't match"));
                } else {
                    // Got metadata! Serialize it, along with its XML, writing them to disk in the background.
                    mBackgroundExecutor.execute(new Runnable() {
                        @Override
                        public void run() {
                            // Each hop re-checks mCancelled, so work queued before a cancel does
                            // not write files or change state afterwards.
                            if (mCancelled) {
                                return;
                            }
                            issue.setID(mIssueID);

                            JSONObject jsonObject;
                            try {
                                jsonObject = issue.jsonRepresentation();
                            } catch (JSONException e) {
                                Log.error("Serializing issue JSON", e);
                                failedWithError(new Exception(e));
                                return;
                            }
                            final String jsonString = jsonObject.toString();

                            // The write is handed to the file system executor, so disk access for
                            // this load runs on that executor rather than on the serialization
                            // thread.
                            mFileSystemExecutor.execute(new Runnable() {
                                @Override
                                public void run() {
                                    if (mCancelled) {
                                        return;
                                    }
                                    // AtomicFile writes to a temporary file and swaps it in on
                                    // finishWrite. A failed write is rolled back and the old file
                                    // stays in place. A failure here is only logged, and the load
                                    // goes on.
                                    AtomicFile atomicOutputFile = new AtomicFile(mMetadataXMLPath);
                                    FileOutputStream output = null;
                                    try {
                                        output = atomicOutputFile.startWrite();
                                        output.write(downloadedBytes);
                                        atomicOutputFile.finishWrite(output);
                                    } catch (IOException e) {
                                        IOUtils.failSilently(atomicOutputFile, output);
                                        Log.error("Error writing metadata XML to path '" + mMetadataXMLPath + "'", e);
                                    }

                                    // Unlike the XML, the partial issue JSON is required:
                                    // IssueProcessor is built with this path, so a write failure
                                    // fails the load.
                                    atomicOutputFile = new AtomicFile(mPartialIssueJSONPath);
                                    try {
                                        output = atomicOutputFile.startWrite();
                                        output.write(jsonString.getBytes());
                                        atomicOutputFile.finishWrite(output);
                                    } catch (IOException e) {
                                        Log.error("Error writing partial issue JSON to path '" + mPartialIssueJSONPath + "'", e);
                                        IOUtils.failSilently(atomicOutputFile, output);
                                        failedWithError(new Exception(e));
                                        return;
                                    }


                                    // The flag is set only after the JSON file is written. Because
                                    // checkStartingIssueProcessor needs that flag, processing
                                    // never begins before the file exists.
                                    mMainThreadHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (mCancelled) {
                                                return;
                                            }
                                            mMetadataDownload = null;
                                            mMetadataDownloaded = true;
                                            mMetadataIssue = issue;
                                            mMetadataIssue.setAdsContainerPath(mAdsContainerDir);
                                            mListener.issueLoadContextMetadataDownloaded(IssueLoadContext.this);
                                            // Starts processing if the archive has already
                                            // arrived; if not, the archive success path starts it
                                            // later.
                                            checkStartingIssueProcessor();

                                            checkNotifyingIssueReadyToBeOpened();
                                            checkNotifyingDownloadComplete();
                                        }
                                    });

                                }
                            });
                        }
                    });
                }
            }
            @Override
            public void metadataDownloadDidFailWithError(MetadataDownload metadataDownload, Exception error) {
                Log.error("Metadata download failed.", error);
                mMetadataDownload = null;
                failedWithError(error);
            }

            @Override
            public void metadataDownloadProgressed(MetadataDownload metadataDownload, long bytes, long expectedTotalBytes) {

            }

            @Override
            public DataProcessor metadataDownloadDataProcessor(MetadataDownload metadataDownload) {
                // Returning null means the metadata bytes are used as downloaded, without a
                // processor.
                if (mMetadataNeedsProcessing) {
                    return mListener.issueLoadContextDataProcessor(IssueLoadContext.this, true);
                }
                return null;
            }
        });
        mMetadataDownload.startDownload(mMetadataURL, mMetadataDownloadSize);
    }

    /**
     * Requires that no download, processor or metadata download object exists, and throws
     * otherwise, so it may only run from a cleared state. The metadata download, when needed, runs
     * beside the archive download rather than before it.
     */
    private void startOrContinueDownload(final boolean isResumingDownload) {
        // Begin downloading. Metadata first, then the rest.
        if (mIssueDownload != null || mIssueProcessor != null || mMetadataDownload != null) {
            throw new IllegalStateException("Internal object exists");
        }

        mRuleEngine.downloadBegan(mIssueID);

        mArchiveDownloaded = false;

        if (!mMetadataDownloaded) {
            startMetadataDownload();
        }

        mIssueDownload = new IssueDownload(mUrlDownloadQueue, mFileSystemExecutor, mArchiveURL, mDownloadDestinationFile, mArchiveDownloadSize);

        mCancelled = false;
        mIssueDownload.setListener(new IssueDownload.Listener() {
            @Override
            public void issueDownloadDidStart(IssueDownload issueDownload) {
                // All archive download callbacks must arrive on the main thread. After a cancel
                // they return early, because the listener has already been told.
                Assertions.assertMainThread();

                if (mCancelled) {
                    return;
                }

                if (isResumingDownload) {
                    mListener.issueLoadContextResumedDownload(IssueLoadContext.this);
                } else {
                    mListener.issueLoadContextStartedDownload(IssueLoadContext.this);
                }
            }

            @Override
            public void issueDownloadDidSucceed(IssueDownload issueDownload) {
                Log.info("Download succeed for URL %s", mArchiveURL);
                Assertions.assertMainThread();

                if (mCancelled) {
                    return;
                }

                // Got all of the data!
                mArchiveDownloaded = true;
                mIssueDownload = null;
                mState = State.PROCESSING;

                long downloadedLength = issueDownload.getTotalDownloadedLength();
                // A mismatch counts only when both sizes are known. For example, expected
                // 5,000,000 and received 4,999,000 fails, while expected -1 and received 5,000,000
                // passes this test.
                if (downloadedLength > 0 && mArchiveDownloadSize > 0 && downloadedLength != mArchiveDownloadSize) {
                    StringBuilder errorBuilder = new StringBuilder();
                    errorBuilder.append("Downloaded archive size doesn't match expected size: ")
                            .append(downloadedLength)
                            .append(" != ")
                            .append(mArchiveDownloadSize)
                            .append(".");
                    Log.error(errorBuilder.toString());
                    issueDownloadDidFailWithError(issueDownload, new Exception(errorBuilder.toString()));
                    return;
                } else if (downloadedLength <= 0) {
                    StringBuilder errorBuilder = new StringBuilder();
                    errorBuilder.append("Download archive size <= 0: ")
                            .append(downloadedLength);
                    Log.error(errorBuilder.toString());
                    issueDownloadDidFailWithError(issueDownload, new Exception(errorBuilder.toString()));
                    RichieErrorReporting.INSTANCE.sendErrorReport(errorBuilder.toString());
                    return;
                }

                // renameTo returns false instead of throwing, so its result has to be checked.
                // IssueProcessor is given mTarFile, not the temporary file.
                if(!mDownloadDestinationFile.renameTo(mTarFile)) {
                    String error = "Could not move downloaded tar file to destination file";
                    Log.error(error);
                    issueDownloadDidFailWithError(issueDownload, new Exception(error));
                    RichieErrorReporting.INSTANCE.sendErrorReport(error);
                    return;
                }

                mListener.issueLoadContextFinishedExtracting(IssueLoadContext.this);
                // startProcessing only builds the processor. checkStartingIssueProcessor begins it
                // only if the metadata is already downloaded; otherwise the metadata completion
                // path begins it.
                startProcessing();
                checkStartingIssueProcessor();
                checkNotifyingIssueReadyToBeOpened();
                // Passing false sends real byte counts even for a small download, and sets the
                // baseline to the pre-resume byte count if no baseline exists yet.
                notifyDownloadProgressed(false);
                checkNotifyingDownloadComplete();
                checkDidSucceed();
            }

            @Override
            public void issueDownloadDidFailWithError(IssueDownload issueDownload, Exception error) {
                Log.warn("issueDownloadDidFail", error);
                Assertions.assertMainThread();

                if (mCancelled) {
                    return;
                }

                mIssueDownload = null;
                failedWithError(error);
            }

            @Override
            public void issueDownloadReceivedResponse(IssueDownload issueDownload, final boolean isPartialData, final long bytesDownloadedBeforeResume) {
                Log.verbose("issue download received response, resumed: %s", isPartialData, bytesDownloadedBeforeResume);
                Assertions.assertMainThread();

                if (mCancelled) {
                    return;
                }

                // Only the first response is recorded, so later responses in the same context do
                // not restart the 1.5 second window.
                if (mFirstDownloadResponseTime <= 0) {
                    mFirstDownloadResponseTime = SystemClock.elapsedRealtime();
                }

                mBytesDownloadedBeforeResume = bytesDownloadedBeforeResume;

                mListener.issueLoadContextReceivedResponse(IssueLoadContext.this, isPartialData, bytesDownloadedBeforeResume);
            }

            @Override
            public void issueDownloadBytesReceived(IssueDownload issueDownload, long totalReceived, long expectedContentLength) {
                Log.debug("issueDownloadBytesReceived, totalReceived %d, expectedContentLength %d", totalReceived, expectedContentLength);
                Assertions.assertMainThread();

                if (mCancelled) {
                    return;
                }

                // If no size was given up front (0 or less), the first positive content length
                // becomes the expected archive size, so the percentage can be computed.
                if (expectedContentLength > 0 && getExpectedArchiveDownloadSize() <= 0) {
                    mArchiveDownloadSize = expectedContentLength;
                }

                mArchiveBytesDownloaded = totalReceived;
                notifyDownloadProgressed(true);
            }

            @Override
            public void issueDownloadReceivedRequiredContentLength(IssueDownload issueDownload, long contentLength) {
                Log.debug("required content length received: %d", contentLength);

                Assertions.assertMainThread();

                if (mCancelled) {
                    return;
                }

                // Only the sentinel -1 is replaced here. Any known size, including 0, is kept and
                // passed to the listener unchanged.
                if (mArchiveDownloadSize == -1) {
                    mArchiveDownloadSize = contentLength;
                }
                mListener.issueLoadContextReceivedRequiredArchiveDownloadSize(IssueLoadContext.this, mArchiveDownloadSize);
            }
            @Override
            public void issueDownloadDidProcessExistingFile(IssueDownload issueDownload) {
                Assertions.assertMainThread();

                // Continues the transfer after the partial file has been checked, unless the load
                // was cancelled or already finished in the meantime.
                if (mCancelled || mState == State.PROCESSED) {
                    return;
                }

                // The existing file has been processed; continue the download from where it left off.
                mIssueDownload.continueDownload();
            }
        });

        mState = State.DOWNLOADING;
        // On resume, the download first tries to process the existing partial file. If it returns
        // true, the transfer continues from the issueDownloadDidProcessExistingFile callback; if
        // it returns false, the transfer continues at once.
        if (isResumingDownload) {
            if (!mIssueDownload.startProcessingExistingFile()) {
                mIssueDownload.continueDownload();
            }
        } else {
            mIssueDownload.startDownload();
        }

    }

    /**
     * Builds the processor and wires its callbacks but does not begin it;
     * checkStartingIssueProcessor does that.
     */
    private void startProcessing() {
        mIssueProcessor = new IssueProcessor(mAdManager, mPartialIssueJSONPath, getExtractionDirectory(), mAdsContainerDir, mTarFile, mRuleEngine, mCommonBitmapManagerInfoLoadListener);
        mIssueProcessor.setListener(new IssueProcessor.Listener() {
            @Override
            public void onIssueProcessorSuccess(IssueProcessor issueProcessor, Issue issue, byte[] jsonData, boolean hasUnprocessedAdPages) {
                // Successful processing!
                Log.info("onIssueProcessorSuccess");
                // mIssueProcessor is cleared before checkDidSucceed, because success also requires
                // the processor reference to be null.
                mState = State.PROCESSED;
                mIssueProcessed = true;
                mProcessedIssue = issue;
                checkNotifyingIssueReadyToBeOpened();

                mListener.issueLoadContextFinishedProcessing(IssueLoadContext.this, issue, jsonData, hasUnprocessedAdPages);
                mRuleEngine.downloadDidEnd(mIssueID);
                mIssueProcessor = null;
                checkDidSucceed();
            }

            @Override
            public void onIssueProcessorFailure(IssueProcessor issueProcessor, Exception error) {
                Log.error("IssueProcessor.Listener onIssueProcessorFailure", error);
                failedWithError(error);
            }

            @Override
            public void onIssueProcessorProcessingProgress(IssueProcessor issueProcessor, float fraction) {
                Log.debug("IssueProcessor.Listener onIssueProcessorProcessingProgress " + (int) (fraction * 100) + "%");
                mProcessingProgress = fraction;
                notifyProcessingProgressed();
            }

            @Override
            public void onIssueReadyToBeOpened(IssueProcessor issueProcessor, Issue issue) {
                Log.info("IssueProcessor.Listener onIssueReadyToBeOpened");
                // Can arrive before processing ends. It sets the issue that the ready-to-open
                // check waits for, but the notice still needs all three download flags.
                mProcessedIssue = issue;
                checkNotifyingIssueReadyToBeOpened();
            }

            @Override
            public void onIssueProcessorAdDownloadProgress(IssueProcessor issueProcessor, long bytesDownloaded, long bytesExpected) {
                mAdBytesDownloaded = bytesDownloaded;
                mAdBytesExpected = bytesExpected;
                notifyDownloadProgressed(true);
            }

            @Override
            public void onIssueProcessorAdDownloadFinish(IssueProcessor issueProcessor) {
                Log.info("IssueProcessor.Listener AdDownloadFinish");
                // Forces the downloaded count up to the expected count, so the final progress
                // report shows the ad part as complete.
                mAdBytesDownloaded = mAdBytesExpected;
                mAdsDownloaded = true;
                notifyDownloadProgressed(false);

                checkNotifyingDownloadComplete();
                checkNotifyingIssueReadyToBeOpened();
                checkDidSucceed();
            }
        });
    }

    /**
     * Called from both the metadata and the archive paths. Whichever finishes second finds the
     * processor built and the metadata flag set, and hasBegunProcessing stops a second start. If
     * no key is stored for this issue ID, null key and IV are passed.
     */
    private void checkStartingIssueProcessor() {
        if (mMetadataDownloaded &&
                mProcessedIssue == null &&
                mIssueProcessor != null &&
                !mIssueProcessor.hasBegunProcessing()) {

            if (mIssueProcessor != null) {
                String tarKey = null;
                String tarIv = null;
                if (mArchiveDataNeedsProcessing) {
                    TarKeyStore.Values storedKeys = mTarKeyStore.get(mIssueID);
                    if (storedKeys != null) {
                        tarKey = storedKeys.getKey();
                        tarIv = storedKeys.getIv();
                    }
                }
                mIssueProcessor.beginProcessing(tarKey, tarIv);
            }
        } else {
            Log.verbose("mIssueProcessor already processing, not starting, processing: %s ", mIssueProcessor != null ? mIssueProcessor.hasBegunProcessing() : false);
        }
    }

    /**
     * The issue reference is copied into a local before posting, so clearState nulling
     * mProcessedIssue does not affect the notice. The posted runnable checks mCancelled again when
     * it runs.
     */
    private void checkNotifyingIssueReadyToBeOpened() {
        if (mArchiveDownloaded && mMetadataDownloaded && mProcessedIssue != null && mAdsDownloaded) {
            if (!mHasNotifiedOfIssueReadyToBeOpened) {
                mHasNotifiedOfIssueReadyToBeOpened = true;

                final Issue issue = mProcessedIssue;
                mMainThreadHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (mCancelled) {
                            return;
                        }

                        mListener.issueLoadContextIssueReadyToBeOpened(IssueLoadContext.this, issue);
                    }
                });
            }
        }
    }


    /**
     * Needs only the three download flags, not processing, so it can come before the processed
     * issue is ready.
     */
    private void checkNotifyingDownloadComplete() {
        if (mAdsDownloaded && mArchiveDownloaded && mMetadataDownloaded) {
            mListener.issueLoadContextDownloadComplete(this);
        }
    }

    /**
     * Errors are ignored after a cancel, so a load that was cancelled is never also reported as
     * failed. The archive download is cancelled explicitly before clearState releases the other
     * objects.
     */
    private void failedWithErrorInternal(Exception error) {
        Assertions.assertMainThread();

        if (mCancelled) {
            return;    // Cancelled, ignore any errors.
        }

        Log.error("Download for issue failed with error '" + (error != null ? error.getMessage() : "") + "'");
        if (mIssueDownload != null) {
            mIssueDownload.cancel();
        }
        clearState();
        mListener.issueLoadContextLoadFailed(this, error);
    }

    /**
     * Marks the receiver as successful in loading and informs listeners if all parts are finished:
     * <ul>
     * <li>archive download and extraction flow</li>
     * <li>metadata download</li>
     * <li>ad assets download</li>
     * <li>processing</li>
     * </ul><br>
     * After the different parts finish, this method is called to mark the receiver as successful.
     */
    private void checkDidSucceed() {
        // Each sub-object reference must also be null, meaning each part has handed off. The flags
        // alone would allow success while an object is still held.
        if (mArchiveDownloaded && mMetadataDownloaded && mAdsDownloaded && mIssueProcessed &&
                mIssueDownload == null && mMetadataDownload == null && mIssueProcessor == null) {
            clearState();    // Reset internal state before notifying the listener.
            Log.info("Load succeeded.");
            mListener.issueLoadContextLoadSucceeded(this);
        }
    }

    /**
     * Errors can come from executor threads (serialization and file writes). This marshals them to
     * the main thread, so failedWithErrorInternal always runs there.
     */
    private void failedWithError(final Exception error) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            mMainThreadHandler.post(new Runnable() {
                @Override
                public void run() {
                    failedWithErrorInternal(error);
                }
            });
        } else {
            failedWithErrorInternal(error);
        }
    }

    /**
     * Resets mState and releases the three sub-objects, cancelling any that are still held.
     * Completion flags and byte counters are left as they are; the entry methods reset the flags
     * they need.
     */
    private void clearState() {
        mState = State.INITIALIZED;

        mProcessedIssue = null;
        if (mMetadataDownload != null) {
            mMetadataDownload.cancel();
            mMetadataDownload = null;
        }
        if (mIssueDownload != null) {
            mIssueDownload.cancel();
            mIssueDownload = null;
        }
        if (mIssueProcessor != null) {
            mIssueProcessor.cancel();
            mIssueProcessor = null;
        }
    }

    /**
     * Sums only the positive parts, and uses -1 for an unknown total. For example, an archive of
     * 10,000,000 plus ads of 2,000,000 gives 12,000,000, while an archive of -1 with ads at 0
     * gives -1.
     */
    private void updateDownloadBytes() {
        long totalBytesExpected = 0;
        if (mArchiveDownloadSize > 0) {
            totalBytesExpected += mArchiveDownloadSize;
        }
        if (mAdBytesExpected > 0) {
            totalBytesExpected += mAdBytesExpected;
        }
        mTotalBytesExpected = totalBytesExpected > 0 ? totalBytesExpected : -1;

        long totalBytesDownloaded = 0;
        if (mArchiveBytesDownloaded > 0) {
            totalBytesDownloaded += mArchiveBytesDownloaded;
        }
        if (mAdBytesDownloaded > 0) {
            totalBytesDownloaded += mAdBytesDownloaded;
        }
        mTotalBytesDownloaded = totalBytesDownloaded;
    }

    /**
     * Sends either indeterminate progress (-1/-1) or byte counts measured from a fixed baseline.
     * Callers pass true for ongoing updates and false for the ends of the archive and ad
     * downloads.
     */
    private void notifyDownloadProgressed(boolean canReportRealProgress) {
        if(mCancelled) {
            return;
        }
        updateDownloadBytes();

        boolean expectedContentLengthIsUnknown = getExpectedArchiveDownloadSize() <= 0;
        boolean adsHaveStartedDownload = getAdBytesDownloaded() > 0;
        // Only the first 1 MiB (1,048,576 bytes) of archive data can be reported as indeterminate.
        boolean downloadIsClearlyNewAndBelow1MegaByte = mArchiveBytesDownloaded < 1 * 1024 * 1024;
        // Integer percentage of the archive received. For example, 50,000 of 10,000,000 gives
        // 50,000*100/10,000,000 = 0, which is below 1 and counts as slow.
        boolean bytesProgressedVerySlowly = (mTotalBytesExpected <= 0 || (mArchiveDownloadSize > 0 &&
                (mArchiveBytesDownloaded * 100 / mArchiveDownloadSize) < 1));
        boolean responseWasJustReceived = SystemClock.elapsedRealtime() - mFirstDownloadResponseTime < 1500;
        boolean mightBeDueToHangupOnServer = expectedContentLengthIsUnknown ||
                responseWasJustReceived ||
                (!adsHaveStartedDownload && bytesProgressedVerySlowly);

        long bytesProcessed;
        long bytesToProcess;

        // Early in a download that might be stalled, the listener gets -1/-1, so it shows
        // indeterminate progress instead of a bar that sits at 0.
        if (canReportRealProgress && downloadIsClearlyNewAndBelow1MegaByte && mightBeDueToHangupOnServer) {
            bytesProcessed = -1;
            bytesToProcess = -1;
        } else {
            if (mByteCountAtStartOfTellingRealProgress < 0) {
                if (canReportRealProgress) {
                    // For a live update, the baseline excludes what was already counted before the
                    // resume. For example, a total of 4,500,000 with 4,000,000 before the resume
                    // gives a baseline of 500,000. A negative result is logged and clamped to 0.
                    mByteCountAtStartOfTellingRealProgress  = mTotalBytesDownloaded - mBytesDownloadedBeforeResume;
                    if (mByteCountAtStartOfTellingRealProgress < 0) {
                        Log.error("Invalid byteCountAtStartOfTellingRealProgress " + mByteCountAtStartOfTellingRealProgress + ". totalBytesDownloaded " + mTotalBytesDownloaded + ", bytesDownloadedBeforeResume " + mBytesDownloadedBeforeResume + ".");
                        mByteCountAtStartOfTellingRealProgress = 0;
                    }
                } else {
                    // At the end of a download, with no baseline chosen yet, the pre-resume count
                    // becomes the baseline.
                    mByteCountAtStartOfTellingRealProgress = mBytesDownloadedBeforeResume;
                }
                if (mByteCountAtStartOfTellingRealProgress == mTotalBytesExpected && mTotalBytesExpected > 0) {
                    // Handle the corner case where everything has already been downloaded, so the
                    // download progress would jump from 100% to 200% once this runs again. A value
                    // of 99-100% seems fine, so decrease the initial value by 1 byte.
                    mByteCountAtStartOfTellingRealProgress = mTotalBytesExpected - 1;
                }
            }

            if (mTotalBytesExpected > 0) {
                // Both counts are taken relative to the baseline. With a baseline of 500,000, a
                // total of 6,000,000 and an expected total of 10,000,000, the listener gets
                // 5,500,000 of 9,500,000.
                bytesProcessed = mTotalBytesDownloaded - mByteCountAtStartOfTellingRealProgress;
                bytesToProcess = mTotalBytesExpected - mByteCountAtStartOfTellingRealProgress;
            } else {
                bytesProcessed = mTotalBytesDownloaded - mByteCountAtStartOfTellingRealProgress;
                bytesToProcess = -1;
            }
        }
        mListener.issueLoadContextProgressedDownload(this, bytesProcessed, bytesToProcess);
    }

    /**
     * Forwards the last fraction stored by the processor callback.
     */
    private void notifyProcessingProgressed() {
        mListener.issueLoadContextProgressedProcessing(this, mProcessingProgress);
    }
}
