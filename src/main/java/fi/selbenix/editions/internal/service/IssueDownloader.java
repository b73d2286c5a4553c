/*
 * Runs issue downloads keyed by UUID. The public entry points download, cancel or delete an issue
 * and assert the main thread. Each download gets a DownloadTask in mTasks. submitDownload then
 * finds the issue's LibraryIssue in one of three places: the mIssues cache, the existing download
 * directory, or a newly created issue. onLibraryIssue installs a load delegate that picks a
 * decrypting DataProcessor from the fetched DownloadInfo, and moves the issue forward according to
 * its current state. Progress, completion, readiness, stop and error are sent as local broadcasts
 * tagged with the issue UUID, and the caller's DownloadCallbacks are reached through a weak
 * reference.
 */
package fi.selbenix.editions.internal.service;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import fi.selbenix.ads.AdManager;
import fi.selbenix.ads.InternalAccessor;
import fi.selbenix.common.Assertions;
import fi.selbenix.common.ExecutorPool;
import fi.selbenix.common.IOUtils;
import fi.selbenix.common.Log;
import fi.selbenix.common.StorageOption;
import fi.selbenix.editions.internal.entitlements.DownloadInfo;
import fi.selbenix.editions.internal.entitlements.EditionsDownloadInfoProvider;
import fi.selbenix.editions.internal.io.OnDiskEditionsProvider;
import fi.selbenix.editions.internal.util.DataStorage;
import fi.selbenix.editions.reader.AnalyticsListener;
import fi.selbenix.editions.reader.EditionsReader;
import fi.selbenix.editions.reader.LibraryIssue;
import fi.selbenix.editions.reader.loading.CryptorDataProcessor;
import fi.selbenix.editions.reader.loading.DataProcessor;
import fi.selbenix.editions.reader.loading.DownloadErrorException;
import fi.selbenix.editions.reader.util.StringUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.lang.ref.WeakReference;
import java.net.URL;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;

import kotlin.Unit;

/**
 * Holds no thread handoff of its own: callbacks from EditionsReader, the on-disk provider and the
 * download-info subscription run whatever shared state updates they contain on the thread that
 * delivers them.
 */
public class IssueDownloader {

    /**
     * Every broadcast action below is built from this prefix and carries EXTRA_UUID with the issue
     * id as a string, so receivers tell issues apart by that extra.
     */
    public static final String DEFAULT_ACTION_PREFIX = "IssueDownloader-Action-";
    public static final String ACTION_DOWNLOAD_STARTING = DEFAULT_ACTION_PREFIX + "DOWNLOAD_STARTING";
    public static final String ACTION_ERROR = DEFAULT_ACTION_PREFIX + "ISSUE_OPEN_FAILED";
    public static final String ACTION_ISSUE_READY = DEFAULT_ACTION_PREFIX + "ISSUE_READY";
    public static final String ACTION_DOWNLOAD_PROGRESS_CHANGE = DEFAULT_ACTION_PREFIX + "DOWNLOAD_PROGRESS_CHANGE";
    public static final String ACTION_DOWNLOAD_COMPLETED = DEFAULT_ACTION_PREFIX + "DOWNLOAD_COMPLETED";
    public static final String ACTION_STOPPED = DEFAULT_ACTION_PREFIX + "STOPPED";

    /**
     * Extra keys sent with the broadcasts; EXTRA_PROGRESS is an int percentage, while the two
     * byte-count extras are put as floats by postDownloadProgressBroadcast.
     */
    public static final String DEFAULT_EXTRA_PREFIX = "IssueDownloader-Extra-";
    public static final String EXTRA_PROGRESS = DEFAULT_EXTRA_PREFIX + "PROGRESS";
    public static final String EXTRA_MESSAGE = DEFAULT_EXTRA_PREFIX + "MESSAGE";
    public static final String EXTRA_UUID = DEFAULT_EXTRA_PREFIX + "UUID";
    public static final String EXTRA_PROGRESS_DOWNLOADED_BYTES = DEFAULT_EXTRA_PREFIX + "PROGRESS_DOWNLOADED_BYTES";
    public static final String EXTRA_PROGRESS_EXPECTED_BYTES = DEFAULT_EXTRA_PREFIX + "PROGRESS_EXPECTED_BYTES";
    /**
     * Sent as EXTRA_PROGRESS when no percentage can be computed: in the DOWNLOAD_STARTING
     * broadcast and when expected bytes are zero or negative.
     */
    private static final int NO_PROGRESS = -1;
    /**
     * One task per issue. An entry exists from startDownload until the issue is ready, cancelled
     * or fails to open. Progress and completion callbacks that find no entry do nothing, and
     * download() refuses a second request while an entry exists.
     */
    private final ConcurrentHashMap<UUID, DownloadTask> mTasks = new ConcurrentHashMap<>();
    /**
     * Time in milliseconds of the last progress broadcast per issue, used for the 250 ms throttle.
     * Entries are removed on cancel and on ready, so the next run of that issue posts its first
     * progress at once.
     */
    private final Map<UUID, Long> mLastNotificationPostDates = new HashMap<>();
    /**
     * Cache of LibraryIssue instances per issue; submitDownload reuses an entry instead of loading
     * the issue directory again, and onLibraryIssue only stores the first instance it sees.
     */
    private final Map<UUID, LibraryIssue> mIssues = new HashMap<>();
    /**
     * Issues whose download-info request is in flight; removing an id makes the response for that
     * request return without acting, which is how cancel and delete discard a late answer.
     */
    private final Set<UUID> mIssuesWaitingForDownloadInformation = new HashSet<>();
    @NonNull
    final private Context mContext;
    @NonNull
    final private LocalBroadcastManager mBroadcastManager;
    @NonNull
    private final StorageOption mStorageLocation;
    @NonNull
    private final OnDiskEditionsProvider mOnDiskEditionsProvider;
    @NonNull
    private final ConfigProvider mConfigProvider;
    @NonNull
    private final EditionsDownloadInfoProvider mDownloadInfoProvider;
    @NonNull
    private final AnalyticsListener mAnalyticsListener;
    @NonNull
    private final EventListener mEventListener;
    @NonNull
    private final ErrorHandler mErrorHandler;
    @NonNull
    private final MaggioConfigurator mMaggioConfigurator;
    /**
     * Non-final and package-visible, unlike the other collaborators; it only runs the ads
     * container deletion in cleanIssueDownloadDir.
     */
    Executor mMainThreadExecutor = ExecutorPool.INSTANCE.getUiExecutor();

    public IssueDownloader(
        @NonNull final Context context,
        @NonNull final StorageOption storageLocation,
        @NonNull final ConfigProvider configProvider,
        @NonNull final EventListener eventListener,
        @NonNull final ErrorHandler errorHandler,
        @NonNull final MaggioConfigurator maggioConfigurator,
        @NonNull final OnDiskEditionsProvider onDiskEditionsProvider,
        @NonNull final EditionsDownloadInfoProvider downloadInfoProvider,
        @NonNull final AnalyticsListener analyticsListener
    ) {
        mContext = context;
        // Broadcasts go through the in-process LocalBroadcastManager, so only receivers registered
        // in this app process see them.
        mBroadcastManager = LocalBroadcastManager.getInstance(context);
        mStorageLocation = storageLocation;
        mConfigProvider = configProvider;
        mEventListener = eventListener;
        mErrorHandler = errorHandler;
        mMaggioConfigurator = maggioConfigurator;
        mOnDiskEditionsProvider = onDiskEditionsProvider;
        mDownloadInfoProvider = downloadInfoProvider;
        mAnalyticsListener = analyticsListener;
    }

    /**
     * For each cached issue this drops the pending download-info marker, cancels any task without
     * clearing its data (which broadcasts STOPPED and reports onProcessingStopped when a task
     * exists), and deletes the reader's LibraryIssue. The final clear empties mIssues, including
     * the skipped ids.
     */
    public void deleteAllIssues(boolean keepIssuesWaitingForDownloadInformation) {
        for (UUID id : mIssues.keySet()) {
            if (keepIssuesWaitingForDownloadInformation && mIssuesWaitingForDownloadInformation.contains(id)) {
                continue;
            }
            // Removing the marker first makes any in-flight download-info response for this issue
            // return early.
            mIssuesWaitingForDownloadInformation.remove(id);
            cancelDownload(id, false, null);
            LibraryIssue libraryIssue = mIssues.get(id);
            if (libraryIssue != null) {
                EditionsReader.getInstance().deleteLibraryIssue(libraryIssue);
            }
        }
        mIssues.clear();
    }

    /**
     * Main-thread entry point. When a task for the id already exists, a failure is reported to the
     * listener stored in that existing task and the listener passed here is not called; otherwise
     * startDownload takes over.
     */
    public void download(@NonNull final UUID issueId, @NonNull final ContentValues issueValues,
        @NonNull final DownloadCallbacks listener) {
        Assertions.assertMainThread();

        mMaggioConfigurator.ensureMaggio();

        Log.debug("uri: " + issueId + ", listener: " + listener);

        DownloadTask task = mTasks.get(issueId);
        if (task == null) {
            startDownload(issueId, issueValues, listener);
        } else {
            Log.warn("Issue is already downloading: " + issueId);
            onDownloadProcessFinished(
                task, false, new Exception("Issue already being downloaded/processed"));
        }
    }

    /**
     * clearData true removes the on-disk state and the LibraryIssue and reports
     * onDownloadCancelled; false keeps the downloaded data and reports onProcessingStopped.
     */
    public void cancelDownload(@NonNull final UUID issueId, @NonNull final boolean clearData) {
        Assertions.assertMainThread();

        cancelDownload(issueId, clearData, null);
    }

    /**
     * A null error means a user cancel: STOPPED is broadcast and the listener gets cancelled=true.
     * A non-null error broadcasts ACTION_ERROR (without a message) and passes cancelled=false with
     * the error. With no task only a warning is logged, and onDownloadProcessFinished then returns
     * at once for the null task.
     */
    private void cancelDownload(
        @NonNull final UUID issueId, @NonNull final boolean clearData, final Throwable error) {
        Assertions.assertMainThread();

        // Reset the progress throttle so a restarted download posts its first progress
        // immediately.
        mLastNotificationPostDates.remove(issueId);

        DownloadTask task = mTasks.get(issueId);
        if (task != null) {
            // error == null is passed as wasCancelledByUser, so STOPPED is only broadcast for
            // cancels that carry no error.
            cancelDownloadTask(issueId, task, error == null);
            if (clearData) {
                deleteLibraryIssue(issueId);
            }
            if (clearData) {
                mEventListener.onDownloadCancelled(task.issueValues);
            } else {
                mEventListener.onProcessingStopped(task.issueValues);
            }
        } else {
            Log.warn("could not find task to be cancelled, uri: " + issueId);
        }
        if (error != null) {
            notifyDownloadError(issueId);
            onDownloadProcessFinished(task, false, error);
        } else {
            onDownloadProcessFinished(task, true, null);
        }
    }

    /**
     * Unlike cancelDownload, this sends no EventListener event and no listener callback; it only
     * stops a running task (broadcasting STOPPED) and removes the issue's stored state.
     */
    public void deleteIssue(@NonNull UUID id) {
        Assertions.assertMainThread();

        DownloadTask task = mTasks.get(id);
        if (task != null) {
            cancelDownloadTask(id, task, true);
        }
        deleteLibraryIssue(id);
    }

    /**
     * Marks the issue as not on disk with no date, and only in that call's completion drops the
     * pending marker, deletes the reader's LibraryIssue and removes the cache entry.
     */
    private void deleteLibraryIssue(@NonNull final UUID id) {
        mOnDiskEditionsProvider.updateOnDiskStateForIssue(id, false, false, null, () -> {
            mIssuesWaitingForDownloadInformation.remove(id);

            LibraryIssue libraryIssue = mIssues.get(id);
            if (libraryIssue != null) {
                EditionsReader.getInstance().deleteLibraryIssue(libraryIssue);
                mIssues.remove(id);
            }

            return Unit.INSTANCE;
        });
    }

    /**
     * The directory is deleted in the background when it exists; when it does not, completion runs
     * immediately. The ads container removal is posted to the main-thread executor separately and
     * does not wait for the directory deletion.
     */
    public void cleanIssueDownloadDir(
        @NonNull final Context context,
        @Nullable final String issueDirId,
        @NonNull final AdManager adManager,
        @Nullable final IOUtils.DeleteCompletion completion
    ) {
        final File dir = DataStorage.issueDownloadDir(context, mStorageLocation, issueDirId);
        if (dir != null && dir.exists()) {
            IOUtils.deleteDirQuietlyInBackground(dir, completion);
        } else if (completion != null) {
            completion.onDeletionCompleted();
        }
        // Ads content for an issue lives in an "ads" subdirectory of its download directory.
        final File adsDir = new File(dir, "ads");
        mMainThreadExecutor.execute(() -> InternalAccessor.deleteContainerInternal(adManager, adsDir));
    }

    /**
     * Deletes the whole issues cache directory synchronously and recreates it empty; nothing
     * happens when the directory does not exist yet.
     */
    public void cleanIssueCacheDir(@NonNull final Context context) {
        File dir = DataStorage.issuesCacheDir(context, mStorageLocation);
        if (dir != null && dir.exists()) {
            IOUtils.deleteDirQuietly(dir);
            if (!dir.mkdirs()) {
                Log.warn("Could not recreate issues cache dir.");
            }
        }
    }

    /**
     * Order matters: the pending marker is dropped first so a late download-info response is
     * ignored, the LibraryIssue is cancelled, and the task is removed last so later progress or
     * completion callbacks find no task and return.
     */
    private void cancelDownloadTask(@NonNull final UUID issueId,
        @NonNull final DownloadTask task, boolean wasCancelledByUser) {
        mIssuesWaitingForDownloadInformation.remove(issueId);
        cancelDownload(task);
        if (wasCancelledByUser) {
            notifyDownloadStopped(issueId);
        }
        mTasks.remove(issueId);
    }

    /**
     * Exceptions from LibraryIssue.cancel are logged and swallowed so the caller's cleanup (task
     * removal, events, callbacks) still runs.
     */
    private static void cancelDownload(final DownloadTask task) {
        if (task.mLibraryIssue != null) {
            try {
                task.mLibraryIssue.cancel();
            } catch (Exception e) {
                Log.error("unexpected error while cancelling LibraryIssue", e);
            }
        }
    }

    private void startDownload(
        @NonNull final UUID issueId,
        @NonNull final ContentValues issueValues,
        @NonNull final DownloadCallbacks listener
    ) {
        // DOWNLOAD_STARTING with progress -1 is broadcast even when the issue turns out not to
        // exist.
        notifyDownloadStarting(issueId);
        // Empty ContentValues are treated as an unknown issue. No task is created, so the failure
        // goes straight to the listener given here.
        if (issueValues.size() > 0) {
            DownloadTask task = new DownloadTask(issueId, issueValues, listener);
            mTasks.put(issueId, task);
            submitDownload(task);
        } else {
            Log.error("no such issue to download, uri: " + issueId);
            listener.onDownloadProcessFinished(
                issueId, false, new Exception("Issue not found"));
        }
    }

    private void notifyDownloadStarting(UUID issueId) {
        Log.debug("");

        Intent intent = new Intent(ACTION_DOWNLOAD_STARTING)
            .putExtra(EXTRA_UUID, issueId.toString())
            .putExtra(EXTRA_PROGRESS, NO_PROGRESS);

        mBroadcastManager.sendBroadcast(intent);
    }

    private void notifyDownloadStopped(UUID issueId) {
        Log.debug("");

        Intent intent = new Intent(ACTION_STOPPED)
            .putExtra(EXTRA_UUID, issueId.toString());

        mBroadcastManager.sendBroadcast(intent);
    }

    private void notifyDownloadError(UUID issueId) {
        Log.debug("");
        Intent intent = new Intent(ACTION_ERROR).putExtra(EXTRA_UUID, issueId.toString());
        mBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Resolves the LibraryIssue in one of three ways: an existing directory with a cached instance
     * reuses it; an existing directory without one loads it through EditionsReader; a missing
     * directory creates it and reuses a cached instance or starts a new issue. Every path ends in
     * onLibraryIssue.
     */
    private void submitDownload(@NonNull final DownloadTask task) {
        UUID issueId = task.issueId;
        ContentValues issueValues = task.issueValues;

        // The "guid" column identifies the issue to EditionsReader, while the directory itself is
        // named after the UUID.
        String uriGuid = issueValues.getAsString("guid");
        File downloadDir = DataStorage.issueDownloadDir(
            mContext, mStorageLocation, issueId.toString());
        // Without a download directory nothing can be stored, so the task is dropped and the
        // listener gets cancelled=false with an error.
        if (downloadDir == null) {
            mEventListener.onDownloadFailed(task.issueValues);
            mTasks.remove(issueId);
            onDownloadProcessFinished(task, false, new Exception("No download directory for issue"));
            return;
        }

        LibraryIssue issue = mIssues.get(issueId);

        if (downloadDir.exists()) {
            Log.debug("loading libraryIssue from existing data");
            if (issue != null) {
                onLibraryIssue(issueId, issue, issueValues);
            } else {
                EditionsReader.getInstance().loadLibraryIssue(uriGuid, downloadDir, new EditionsReader.LibraryIssueAdditionListener() {
                    @Override
                    public void onLoadedLibraryIssue(EditionsReader reader, @NonNull LibraryIssue libraryIssue, @NonNull File directory) {
                        onLibraryIssue(issueId, libraryIssue, issueValues);
                    }

                    @Override
                    public void onFailedLoadingLibraryIssue(EditionsReader reader, @NonNull String identifier, @NonNull File directory, @NonNull Exception e) {
                        Log.error("issueID: " + identifier + ", filePath: " + directory, e);

                        // EditionsReader failed to load issue from cached data
                        // - remove, and download again: that download reports how the process ends
                        deleteIssueDirAndDownload(downloadDir, issueId, uriGuid, issueValues);
                        // onDownloadFailed is reported after the replacement download has already
                        // been set up by deleteIssueDirAndDownload.
                        mEventListener.onDownloadFailed(task.issueValues);
                    }
                });
            }
        } else {
            Log.debug("no previous issue directory, create");
            // The directory is gone but the instance is still cached, so the directory is
            // recreated and the cached instance is reused.
            if (issue != null) {
                if (!downloadDir.mkdirs()) {
                    Log.warn("Could not create directory: " + downloadDir);
                }
                onLibraryIssue(issueId, issue, issueValues);
            } else {
                downloadNewIssue(downloadDir, issueId, uriGuid, issueValues);
            }
        }
    }

    /**
     * Clears the tracked state and on-disk flags for the issue, then creates a fresh LibraryIssue
     * in the same directory and hands it to onLibraryIssue.
     */
    private void deleteIssueDirAndDownload(File downloadDir, UUID issueId, String guid, ContentValues issueValues) {
        deleteLibraryIssue(issueId);
        downloadNewIssue(downloadDir, issueId, guid, issueValues);
    }

    private void downloadNewIssue(File issueDir, UUID issueId, String guid, ContentValues issueValues) {
        // mkdirs also returns false when the directory already exists, as it does on the reload
        // path, so failure is only logged.
        if (!issueDir.mkdirs()) {
            Log.warn("Could not create directory: " + issueDir);
        }
        final LibraryIssue newLibraryIssue = EditionsReader.getInstance().createLibraryIssue(guid, issueDir);
        onLibraryIssue(issueId, newLibraryIssue, issueValues);
    }

    /**
     * Runs when preparation finishes or the issue was already prepared. It resets the throttle,
     * reports the ready event, and marks the issue downloaded with the current date. Only in that
     * update's completion does it broadcast ISSUE_READY, give the listener the reading Intent and
     * then onDownloadProcessFinished(cancelled=false, null), and finally remove the task.
     */
    private void notifyIssueReady(@NonNull final UUID issueId, @NonNull final LibraryIssue libraryIssue) {
        Log.debug("notifyIssueReady for " + issueId);

        mLastNotificationPostDates.remove(issueId);

        DownloadTask task = mTasks.get(issueId);
        if (task != null) {
            writeEventIssueReady(task.issueValues);
            mOnDiskEditionsProvider.updateOnDiskStateForIssue(issueId, true, true, new Date(), () -> {
                Log.debug("sending issue ready broadcast");
                Intent intent = new Intent(ACTION_ISSUE_READY)
                    .putExtra(EXTRA_UUID, task.issueId.toString());
                mBroadcastManager.sendBroadcast(intent);

                DownloadCallbacks listener = task.listener.get();
                if (listener != null) {
                    Log.debug("notifying onIssueReady ");
                    final Intent readingIntent = libraryIssue.intentForReadingActivity(mContext, mAnalyticsListener);
                    listener.onIssueReady(issueId, readingIntent);

                    Log.debug("notifying onDownloadProcessFinished");
                    listener.onDownloadProcessFinished(issueId, false, null);
                } else {
                    Log.warn("not notifying about issue ready, listener already released");
                }
                // Removing the task only after the listener runs keeps the task visible to lookups
                // until the ready sequence is complete.
                mTasks.remove(issueId);

                return Unit.INSTANCE;
            });
        } else {
            Log.warn("there was no task for uri: " + issueId);
        }
    }

    private void notifyDownloadProgressed(
        @NonNull final UUID issueId,
        final long downloadedBytes,
        final long expectedBytes
    ) {
        // Progress can still arrive after cancel or completion removed the task; it is dropped
        // then.
        final DownloadTask task = mTasks.get(issueId);

        if (task == null) {
            return; // cancelled or completed already
        }

        // expectedBytes of 0 or less means the total is unknown, and the broadcast then carries -1
        // as the percentage.
        final boolean haveExpectedBytes = expectedBytes > 0;
        // A missing entry counts as time 0, so the first progress call for an issue always posts.
        long lastPostTimestamp = mLastNotificationPostDates.containsKey(issueId) ?
            mLastNotificationPostDates.get(issueId) : 0;
        final long timestamp = System.currentTimeMillis();

        // post progress at most once every 250 ms per issue
        if ((timestamp - lastPostTimestamp) >= 250) {
            postDownloadProgressBroadcast(
                issueId, downloadedBytes, expectedBytes, haveExpectedBytes);
            mLastNotificationPostDates.put(issueId, timestamp);
        }
    }

    private void postDownloadProgressBroadcast(
        @NonNull final UUID issueId,
        final float downloadedBytes,
        final float expectedBytes,
        final boolean haveExpectedBytes
    ) {
        Log.verbose("");

        Intent intent = new Intent(ACTION_DOWNLOAD_PROGRESS_CHANGE);
        // Float division, e.g. 512 of 2048 bytes gives (int) (0.25 * 100) = 25; without expected
        // bytes the value is NO_PROGRESS.
        int progressPercent = haveExpectedBytes ? (int) (downloadedBytes / expectedBytes * 100) : NO_PROGRESS;
        intent.putExtra(EXTRA_PROGRESS, progressPercent);
        // The parameters are floats, so these extras are float extras and receivers must read them
        // as floats, not longs.
        intent.putExtra(EXTRA_PROGRESS_DOWNLOADED_BYTES, downloadedBytes);
        intent.putExtra(EXTRA_PROGRESS_EXPECTED_BYTES, expectedBytes);
        intent.putExtra(EXTRA_UUID, issueId.toString());

        mBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Progress callbacks can keep arriving after this; the task stays registered until the issue
     * is ready or cancelled.
     */
    private void notifyDownloadCompleted(@NonNull final UUID issueId) {
        Log.debug("download completed for: " + issueId);

        DownloadTask task = mTasks.get(issueId);
        if (task == null) {
            return;
        }
        // The reported duration counts from task creation, so it includes the download-info
        // request and issue opening, not just the transfer.
        writeEventDownloadCompleted(task);

        Intent intent = new Intent(ACTION_DOWNLOAD_COMPLETED);
        intent.putExtra(EXTRA_UUID, task.issueId.toString());
        mBroadcastManager.sendBroadcast(intent);
    }

    private void notifyError(@NonNull final DownloadTask task, @Nullable Exception exception) {
        // Only in debug configuration with an exception does the message contain its text, e.g. "
        // (java.io.IOException: x)"; otherwise the message is an empty string.
        notifyError(task, mConfigProvider.isDebug() && exception != null ? " (" + exception.toString() + ")" : "");
    }

    private void notifyError(@NonNull final DownloadTask task, @NonNull final String message) {
        Log.debug("");

        Intent intent = new Intent(ACTION_ERROR)
            .putExtra(EXTRA_MESSAGE, message)
            .putExtra(EXTRA_UUID, task.issueId.toString());

        mBroadcastManager.sendBroadcast(intent);
    }

    /**
     * On success the issue becomes ready. On failure the error handler and an ACTION_ERROR with a
     * message are sent first, then cancelDownload deletes the data and broadcasts ACTION_ERROR
     * again, without a message, before calling the listener with cancelled=false.
     */
    private void startPreparingForPresentation(
        final DownloadTask task, final UUID issueID, @NonNull final LibraryIssue libraryIssue) {
        Log.verbose("startPreparingForPresentation, uri: " + issueID);

        libraryIssue.startPreparingForPresentation(new LibraryIssue.PreparationListener() {

            @Override
            public void onLibraryIssuePrepared(@NonNull LibraryIssue libraryIssue) {
                notifyIssueReady(issueID, libraryIssue);
            }

            @Override
            public void onLibraryIssuePreparationFailed(@NonNull LibraryIssue libraryIssue, @NonNull Exception e) {
                mErrorHandler.onIssuePreparationFailed("libraryIssue: " + libraryIssue, e);
                notifyError(task, e);
                cancelDownload(issueID, true, e);
            }
        });
    }

    /**
     * A task removed while the LibraryIssue was being loaded means the request was cancelled, so
     * the issue is not driven further.
     */
    private void onLibraryIssue(final UUID issueId, @NonNull final LibraryIssue libraryIssue, final ContentValues values) {
        Log.debug("onLibraryIssue: " + libraryIssue + ", values: " + values);

        DownloadTask task = mTasks.get(issueId);
        if (task == null) {
            Log.warn("libraryIssue received but task already removed, issueUri: " + issueId);
            return;
        }

        // The first instance cached for an issue is kept; a later instance is still attached to
        // the task below.
        if (!mIssues.containsKey(issueId))
            mIssues.put(issueId, libraryIssue);
        // cancelDownload(task) needs this reference to stop the issue's work.
        task.mLibraryIssue = libraryIssue;

        // Here the UUID string, not the guid column, names the directory and is the identifier
        // handed to deleteIssueDirAndDownload on reload.
        final String uriGuid = issueId.toString();

        final File issueDir = DataStorage.issueDownloadDir(mContext, mStorageLocation, uriGuid);
        libraryIssue.setLoadDelegate(new LoadDelegateSupport() {

            @NonNull
            @Override
            public DataProcessor dataProcessorForLibraryIssue(@NonNull LibraryIssue libraryIssue, final boolean fileExistsAlready) {
                // downloadInfo is only set once the download-info request succeeds, so a delegate
                // call before that gets a processor that does nothing.
                if (task.downloadInfo == null) {
                    // if retrieving of download information is failed, this is null
                    return NoOpDataProcessor.INSTANCE;
                }
                String decKey = task.downloadInfo.getDecryptKey();
                String fileIv = task.downloadInfo.getIv(); // NOTE: THIS CAN BE NULL OR "NULL"
                // Either an empty IV or the literal text "null" counts as absent, because the IV
                // can arrive in either form.
                if (TextUtils.isEmpty(fileIv) || fileIv.equals("null")) {
                    // NOT ENCRYPTED: YES dataEncryptionIV / NO dataEncryptionKEY
                    String dataEncryptionIv = getDataEncryptionIv(task.downloadInfo);
                    // In this branch the stored file is decrypted with decKey as given plus the
                    // data IV; a missing data IV aborts by throwing.
                    if (TextUtils.isEmpty(dataEncryptionIv) || dataEncryptionIv.equals("null")) {
                        throw new IllegalStateException("no dataEncryptionIV in who-am-i data");
                    } else {
                        return CryptorDataProcessor.newAESNoPaddingDecryptor(dataEncryptionIv, decKey);
                    }
                } else {
                    // Both values are required before the key can be decrypted; either one missing
                    // throws.
                    if (TextUtils.isEmpty(decKey) || TextUtils.isEmpty(fileIv)) {
                        throw new IllegalStateException("no encryption keys in issue data");
                    }
                    // there is a local encryption, fileIV is not null, decKey is not null

                    String dataEncryptionKey = getDataEncryptionKey();
                    String dataEncryptionIv = getDataEncryptionIv(task.downloadInfo);
                    if (TextUtils.isEmpty(dataEncryptionIv) || TextUtils.isEmpty(dataEncryptionKey)) {
                        throw new IllegalStateException("no encryption keys in who-am-i data");
                    } else {
                        // ENCRYPTED: YES dataEncryptionKEY / YES dataEncryptionIV
                        // decrypt decKey
                        byte[] key = StringUtils.hexStringToByteArray(decKey);
                        byte[] decryptedKeyEntropy = StringUtils.decryptBytes(key, dataEncryptionKey, fileIv);
                        return CryptorDataProcessor.newAESNoPaddingDecryptor(dataEncryptionIv, // who-am-i
                            StringUtils.byteArrayToHexString(decryptedKeyEntropy));
                    }
                }
            }

            @Override
            public void libraryIssueDownloadCompleted(@NonNull final LibraryIssue libraryIssue) {
                notifyDownloadCompleted(issueId);
            }

            @Override
            public void libraryIssueDownloadProgressed(@NonNull final LibraryIssue libraryIssue, final long downloadedBytes, final long expectedBytes) {
                notifyDownloadProgressed(issueId, downloadedBytes, expectedBytes);
            }

            @Override
            public void libraryIssueStartedDownload(@NonNull final LibraryIssue libraryIssue) {
                Log.debug("libraryIssueStartedDownload");
                mEventListener.onDownloadBegan(task.issueValues);
            }

            @Override
            public void libraryIssueResumedDownload(@NonNull final LibraryIssue libraryIssue) {
                mEventListener.onDownloadResumed(task.issueValues);
            }

            // The issue is marked downloaded with the current date before preparation starts, and
            // preparation runs in that update's completion.
            @Override
            public void libraryIssueReadyForPresentationPreparation(@NonNull final LibraryIssue libraryIssue) {
                mOnDiskEditionsProvider.updateOnDiskStateForIssue(issueId, true, true, new Date(), () -> {
                    startPreparingForPresentation(task, issueId, libraryIssue);
                    return Unit.INSTANCE;
                });
            }

            @Override
            public void libraryIssueFinishedProcessing(@NonNull final LibraryIssue libraryIssue) {
                mEventListener.onProcessingCompleted(task.issueValues);
            }

            // Three outcomes. A cause of FileNotFoundException re-creates the issue and returns
            // without an error broadcast. A null load state or one that is done downloading
            // cancels the task but keeps the data. Otherwise the task is cancelled, and the data
            // is deleted unless the error is a DownloadErrorException. The last two paths
            // broadcast ACTION_ERROR twice: once from cancelDownload and once from notifyError.
            @Override
            public void libraryIssueLoadFailed(@NonNull final LibraryIssue libraryIssue, @Nullable final Exception e) {

                if(e != null && e.getCause() instanceof FileNotFoundException) {
                    deleteIssueDirAndDownload(issueDir, issueId, uriGuid, values);
                    return;
                }else if (libraryIssue.getLoadState() == null || libraryIssue.getLoadState().isDoneDownloading()) {
                    Log.warn("libraryIssueLoadFailed, already downloaded, ignoring error, libraryIssue: " + libraryIssue, e);
                    final Exception error = e != null ? e : new Exception("Issue already downloaded");
                    cancelDownload(issueId, false, error);
                } else {
                    Log.error("libraryIssueLoadFailed, not downloaded, deleting data, libraryIssue: " + libraryIssue + ", " + e);
                    // A DownloadErrorException keeps the partial data, so a later request can find
                    // the issue in a continuable state.
                    final boolean deleteData = !(e instanceof DownloadErrorException);
                    cancelDownload(issueId, deleteData, e);
                }

                notifyError(task, e);
            }
        });

        // States are checked in this order and the first match wins; an issue that is still
        // loading is treated as an opening error rather than being waited on.
        if (libraryIssue.isPreparedForPresentation()) {
            Log.debug("onLibraryIssue: isPreparedForPresentation == true");
            notifyIssueReady(issueId, libraryIssue);
        } else if (libraryIssue.isReadyToBePreparedForPresentation()) {
            Log.debug("onLibraryIssue: isReadyToBePreparedForPresentation");
            startPreparingForPresentation(task, issueId, libraryIssue);
        } else if (libraryIssue.isLoading()) {
            Log.error("onLibraryIssue: other state, libraryIssue: " + libraryIssue);
            handleIssueOpeningError(task);
        } else if (libraryIssue.isDownloadStartable()) {
            startDownload(task);
        } else if (libraryIssue.isDownloadContinuable()) {
            continueDownload(task);
        } else if (libraryIssue.isProcessingContinuable()) {
            // Continuing processing needs no download info, so it goes straight to the
            // LibraryIssue instead of through download().
            libraryIssue.continueProcessing();
            mEventListener.onProcessingResumed(task.issueValues);
        } else {
            Log.error("no options to process libraryIssue: " + libraryIssue);
            handleIssueOpeningError(task);
        }
    }

    /**
     * Broadcasts ACTION_ERROR with an empty message, cancels the LibraryIssue, removes the task
     * and reports the failure to the listener.
     */
    private void handleIssueOpeningError(final DownloadTask task) {
        notifyError(task, (Exception) null);
        cancelDownload(task);
        // The task is removed directly rather than through cancelDownloadTask, so no STOPPED
        // broadcast is sent on this path.
        mTasks.remove(task.issueId);
        onDownloadProcessFinished(task, false, new Exception("Issue could not be opened"));
    }

    private String getDataEncryptionKey() {
        return mConfigProvider.dataEncryptionKey();
    }

    /**
     * An empty IV in DownloadInfo falls back to the configured IV; the caller still checks the
     * result, because that fallback can be empty too.
     */
    private String getDataEncryptionIv(@NonNull final DownloadInfo downloadInfo) {
        String dataIv = downloadInfo.getDataIv();
        if (TextUtils.isEmpty(dataIv)) {
            // fall back to the configured IV
            dataIv = mConfigProvider.dataEncryptionIv();
        }
        return dataIv;
    }

    private void startDownload(@NonNull final DownloadTask task) {
        download(task, false);
    }

    private void continueDownload(@NonNull final DownloadTask task) {
        download(task, true);
    }

    /**
     * Fetches download info for the issue's guid and then starts or continues the LibraryIssue. A
     * missing "is_available_free" column counts as not free.
     */
    private void download(@NonNull final DownloadTask task, final boolean continueDownload) {
        final ContentValues issueValues = task.issueValues;
        final LibraryIssue libraryIssue = task.mLibraryIssue;

        final String issueGuid = issueValues.getAsString("guid");
        boolean isFree = issueValues.get("is_available_free") != null ?
            issueValues.getAsBoolean("is_available_free") : false;

        // The marker is added before subscribing so that a cancel or delete in between removes it
        // and the response is ignored.
        mIssuesWaitingForDownloadInformation.add(task.issueId);
        mDownloadInfoProvider.downloadInfo(issueGuid, isFree).subscribe((downloadInfo, throwable) -> {
            if (!mIssuesWaitingForDownloadInformation.contains(task.issueId)) {
                // there has been user interaction during whoami request - forget the older request
                return;
            }
            mIssuesWaitingForDownloadInformation.remove(task.issueId);
            // downloadInfo is stored before the download begins, so the delegate's
            // dataProcessorForLibraryIssue finds the decryption keys.
            if (downloadInfo != null) {
                // DOWNLOAD USING whoAmI data

                task.downloadInfo = downloadInfo;

                if (continueDownload) {
                    // Continuing reuses what the LibraryIssue already knows; only a fresh start
                    // passes URLs, versions and variant name from DownloadInfo.
                    libraryIssue.continueDownload();
                } else {
                    final URL archiveUrl = downloadInfo.getArchiveUrl();
                    final URL jsonUrl = downloadInfo.getMetadataUrl();
                    final int archiveVersion = downloadInfo.getArchiveVersion();
                    final int jsonVersion = downloadInfo.getMetadataVersion();
                    final String variantName = downloadInfo.getVariantName();
                    libraryIssue.startDownload(archiveUrl, jsonUrl, archiveVersion, jsonVersion, variantName, true);
                }
            } else {
                // A failed download-info request cancels with clearData true, so the issue's data
                // is deleted, ACTION_ERROR is broadcast and the listener gets cancelled=false with
                // the throwable.
                Log.warn(throwable);
                cancelDownload(task.issueId, true, throwable);
            }
        });
    }

    private void writeEventDownloadCompleted(@NonNull final DownloadTask task) {
        long durationMillis = System.currentTimeMillis() - task.startMillis;
        mEventListener.onDownloadCompleted(task.issueValues, durationMillis);
    }

    private void writeEventIssueReady(@NonNull final ContentValues issueValues) {
        mEventListener.onDownloadedIssueIsReadyToRead(issueValues);
    }

    /**
     * Static, so it works only through the task. A null task (none registered) gives no callback,
     * and a listener that has been garbage-collected is only logged.
     */
    private static void onDownloadProcessFinished(@Nullable final DownloadTask task, @NonNull final Boolean cancelled, @Nullable final Throwable throwable) {
        if (task == null) {
            return;
        }

        final DownloadCallbacks listener = task.listener.get();
        if (listener != null) {
            Log.debug("notifying onDownloadProcessFinished");

            listener.onDownloadProcessFinished(task.issueId, cancelled, throwable);
        } else {
            Log.warn("not notifying about issue ready, listener already released");
        }
    }

    /**
     * Every event receives the issue's ContentValues as passed to download().
     */
    public interface EventListener {

        void onDownloadFailed(final ContentValues values);

        void onDownloadBegan(final ContentValues values);

        void onDownloadResumed(final ContentValues values);

        void onDownloadCompleted(final ContentValues values, final long durationMillis);

        void onDownloadedIssueIsReadyToRead(final ContentValues values);

        void onProcessingStopped(final ContentValues values);

        void onProcessingResumed(final ContentValues values);

        void onProcessingCompleted(final ContentValues values);

        void onDownloadCancelled(final ContentValues values);
    }

    public interface ErrorHandler {
        void onIssuePreparationFailed(final String message, final Throwable throwable);
    }

    public interface MaggioConfigurator {
        void ensureMaggio();
    }

    public interface ConfigProvider {
        String dataEncryptionKey();

        String dataEncryptionIv();

        boolean isDebug();
    }

    /**
     * onIssueReady precedes onDownloadProcessFinished on success; every other outcome only calls
     * onDownloadProcessFinished.
     */
    public interface DownloadCallbacks {
        void onIssueReady(UUID issueId, Intent intent);

        void onDownloadProcessFinished(UUID issueId, Boolean cancelled, Throwable throwable);
    }

    /**
     * Per-issue state shared between the submit, delegate and cancel paths; mLibraryIssue and
     * downloadInfo stay null until the issue is resolved and the download-info request succeeds.
     */
    private static class DownloadTask {
        UUID issueId;
        ContentValues issueValues;
        /**
         * Held weakly so a pending download does not keep the caller alive; callbacks are skipped
         * once it is collected.
         */
        final WeakReference<DownloadCallbacks> listener;
        LibraryIssue mLibraryIssue;
        /**
         * Set when the task is created, and used for the duration reported on completion.
         */
        long startMillis = System.currentTimeMillis();
        DownloadInfo downloadInfo;

        DownloadTask(
            final UUID issueId,
            final ContentValues issueValues,
            final DownloadCallbacks listener
        ) {
            this.issueId = issueId;
            this.issueValues = issueValues;
            this.listener = new WeakReference<>(listener);
        }
    }
}
