/*
 * Manages ads stored under container directories: it loads them by download and unzip, or by
 * copying a recorded ad with the same URL, deletes them, and tracks their state in AdStates.
 * getAd, loadAd and deleteAd assert the main thread. Copies, unzips and directory deletions run on
 * a private background HandlerThread, and their results are posted back to the main thread, which
 * updates states and posts AdManager callbacks. A load whose matching ad is still downloading or
 * copying is deferred, and after a copy, an unzip or a failed download finishes the oldest
 * deferred ad is loaded again.
 */
package fi.selbenix.ads;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Process;

import fi.selbenix.common.Helpers;
import fi.selbenix.common.extraction.Unzip;
import fi.selbenix.common.interfaces.IUrlDownloadQueue;
import fi.selbenix.common.urldownload.URLDownload;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import static fi.selbenix.common.Assertions.assertMainThread;
import static fi.selbenix.common.Assertions.assertNotMainThread;
import static fi.selbenix.common.Log.debug;
import static fi.selbenix.common.Log.error;
import static fi.selbenix.common.Log.warn;
import static java.lang.String.format;

class AdOperations {

    /**
     * Receives every lifecycle callback (started, progress, loaded, failed) and supplies copyMraid
     * during unzip.
     */
    private final AdManager mAdManager;
    private final IUrlDownloadQueue mDownloadQueue;
    /**
     * Posts to the HandlerThread created in the constructor, which runs copies, unzips and
     * deletions one at a time in posting order.
     */
    private final Handler mBackgroundThreadHandler;
    private final Handler mMainThreadHandler;
    private final AdStates mAdStates;

    /**
     * Ads waiting for a same-URL ad to finish downloading or copying. They are added in loadAd and
     * removed in checkForDeferredAds, both only on the main thread.
     */
    private final List<Ad> mDeferredCopyAds = new ArrayList<Ad>();

    /**
     * Source containers of all queued or running copies, one entry per copy. An entry is added on
     * the main thread, removed on the background thread, and polled by waitUntilContainerIsFree.
     */
    private final List<File> mBlockingContainerDirs =
            Collections.synchronizedList(new ArrayList<File>());

    AdOperations(AdManager adManager,
                 AdStates adStates,
                 IUrlDownloadQueue downloadQueue)
    {
        mAdManager = adManager;
        final HandlerThread thread = new HandlerThread("fi.selbenix.ads.adoperations");
        thread.start();
        mBackgroundThreadHandler = new Handler(thread.getLooper());
        // Posted first, so the lower priority is set on the worker thread itself before any ad
        // work runs there.
        mBackgroundThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
            }
        });
        mAdStates = adStates;
        mDownloadQueue = downloadQueue;
        mMainThreadHandler = new Handler(Looper.getMainLooper());
    }

    /**
     * Returns the ad only when it is recorded, in state EXISTS and its directory is on disk. An
     * EXISTS record without a directory means AdStates disagrees with the disk, so every ad is
     * re-verified and null is returned.
     */
    Ad getAd(String identifier, File containerDir) {
        assertMainThread();
        Ad ad = mAdStates.getAd(identifier, containerDir);
        if (ad == null) {
            debug("Ad does not exist.");
            return null;
        }
        if (mAdStates.getState(identifier, containerDir) != Ad.State.EXISTS) {
            debug("Ad does not exist on disk yet or has been deleted.");
            return null;
        }
        if (!ad.getDir().exists()) {
            verifyAllAds();
            return null;
        }
        return ad;
    }

    /**
     * Another recorded ad with the same URL that is or will be on disk is copied rather than
     * downloaded again: at once if EXISTS, later if it is DOWNLOADING or COPYING. Otherwise this
     * identifier's record is reused, or recreated if its URL changed, and is downloaded unless it
     * is already present or in progress.
     */
    void loadAd(final String identifier,
                final URL remoteURL,
                long byteSize, final File containerDir)
    {
        assertMainThread();
        debug(format("Requesting load for ad '%s', url '%s', containerDir '%s'.",
                identifier, remoteURL, containerDir.getAbsolutePath()));

        // When a match is found, its state, not the requested ad's, decides whether a copy can
        // replace a download.
        Ad existingAd =
                mAdStates.getExistingAdWithMatchingUrl(remoteURL, identifier, containerDir);
        Ad.State state = null;
        boolean isOrWillBeAvailable = false;
        if (existingAd != null) {
            state = mAdStates.getState(existingAd.getIdentifier(),
                    existingAd.getContainerDir());
            isOrWillBeAvailable = Ad.isOrWillBeAvailableOnDisk(state);
        }
        if (isOrWillBeAvailable) {
            // Recording the new ad now lets adHasBeenDeleted notice a delete made while its copy
            // is pending.
            final Ad newAd = createNewAd(identifier, remoteURL, byteSize, containerDir);
            boolean existsOnDisk = state == Ad.State.EXISTS;
            boolean isDownloading = state == Ad.State.DOWNLOADING || state == Ad.State.COPYING;
            if (existsOnDisk) {
                copyExistingAd(existingAd, newAd);
            } else if (isDownloading) {
                debug("Ad is still downloading or copying, deferring copy.");
                // When it is replayed through loadAd, the source may by then be EXISTS and get
                // copied, or be gone, in which case the replay downloads.
                mDeferredCopyAds.add(newAd);
            } else {
                throw new IllegalStateException("Unexpected state for existing ad: " + state);
            }
        } else {
            Ad ad = mAdStates.getAd(identifier, containerDir);
            if(ad == null) {
                ad = createNewAd(identifier, remoteURL, byteSize, containerDir);
            } else if (!ad.getRemoteURL().equals(remoteURL)) {
                debug("URL for ad '" + identifier + "' has changed, deleting and re-downloading.");
                performDeleteAd(identifier, containerDir);
                ad = createNewAd(identifier, remoteURL, byteSize, containerDir);
            }

            // Posted on this path before the outcome is known, including when the ad turns out to
            // be already loaded.
            mAdManager.postOnLoadStarted(ad.getIdentifier(), ad.getContainerDir());
            state = mAdStates.getState(identifier, containerDir);
            if (Ad.isOrWillBeAvailableOnDisk(state)) {
                if (state != Ad.State.EXISTS) {
                    debug("Ad is already downloading or copying.");
                    // Next load will return once copying or downloading is complete.
                } else if (ad.getDir().exists()) {
                    mAdManager.postOnLoaded(ad.getIdentifier(), ad.getContainerDir());
                } else {
                    // The state is out-of-sync with the disk. The content has been deleted,
                    // and needs to be redownloaded. But this is serious bug, verify everything.
                    verifyAllAds();
                    downloadAd(ad);
                }
            } else {
                downloadAd(ad);
            }
        }
    }

    private Ad createNewAd(String identifier, URL remoteURL, long byteSize, File containerDir) {
        Ad newAd = new Ad(identifier, remoteURL, containerDir, byteSize);
        mAdStates.add(newAd);
        return newAd;
    }

    /**
     * The record is removed at once; the files go later on the background thread. A download or
     * copy still running for this ad notices the removal through adHasBeenDeleted.
     */
    void deleteAd(String identifier, File containerDir) {
        assertMainThread();
        performDeleteAd(identifier, containerDir);
    }

    /**
     * Polls every 100 ms until no copy is reading from this container, then drops the container
     * from AdStates. The background thread removes the busy entry before it posts the result, so
     * this also returns when called on the main thread. Only copy sources are tracked, not
     * downloads or copy targets.
     */
    void deleteContainer(File containerDir) {
        waitUntilContainerIsFree(containerDir);
        mAdStates.removeContainer(containerDir);
    }

    /**
     * contains uses File.equals, which compares path names, so the container must be given with
     * the same path as the copied ad's.
     */
    private void waitUntilContainerIsFree(File containerDir) {
        while (true) {
            if (!mBlockingContainerDirs.contains(containerDir)) {
                return;
            }
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                error(e);
            }
        }
    }

    /**
     * A null state (no record) and every state other than DOWNLOADING or COPYING give false.
     */
    boolean isLoadingAd(String identifier, File containerDir) {
        Ad.State state = mAdStates.getState(identifier, containerDir);
        boolean exists = state != null;
        boolean isDownloading = state == Ad.State.DOWNLOADING || state == Ad.State.COPYING;
        return exists && isDownloading;
    }

    /**
     * The source container is marked busy before the copy is posted, so deleteContainer cannot
     * drop it mid-copy. The new ad stays COPYING until the main-thread result sets EXISTS or NEW.
     */
    private void copyExistingAd(final Ad adToCopy, final Ad newAd) {
        mBlockingContainerDirs.add(adToCopy.getContainerDir());
        debug("Copying ad '" + adToCopy.getIdentifier() + "' to '" + newAd.getIdentifier() + "'...");
        mAdStates.setState(Ad.State.COPYING, newAd.getIdentifier(), newAd.getContainerDir());
        mAdManager.postOnLocalCopyStarted(newAd.getIdentifier(), newAd.getContainerDir());
        mBackgroundThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                final boolean copiedSuccessfully = performAdCopy(adToCopy, newAd);
                // List.remove drops one entry, so two copies from the same container keep it
                // blocked until both finish.
                mBlockingContainerDirs.remove(adToCopy.getContainerDir());
                mMainThreadHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // A delete made during the copy wins: nothing is recorded or posted for
                        // the new ad, but the deferred queue still moves on.
                        if (adHasBeenDeleted(newAd)) {
                            checkForDeferredAds();
                            return;
                        }
                        if (copiedSuccessfully) {
                            mAdStates.setState(Ad.State.EXISTS, newAd.getIdentifier(), newAd.getContainerDir());
                            mAdManager.postOnLoaded(newAd.getIdentifier(), newAd.getContainerDir());
                        } else {
                            error("Local copy failed for ad '" + newAd + "'.");
                            // Unlike a failed download, which removes the record, a failed copy
                            // keeps the ad recorded as NEW.
                            mAdStates.setState(Ad.State.NEW, newAd.getIdentifier(), newAd.getContainerDir());
                            mAdManager.postOnLoadFailed(newAd.getIdentifier(), newAd.getContainerDir());
                        }
                        checkForDeferredAds();
                    }
                });
            }
        });
    }

    /**
     * On failure the partial target directory is deleted (a failed delete is only logged) and
     * false is returned.
     */
    private static boolean performAdCopy(final Ad sourceAd, final Ad targetAd) {
        assertNotMainThread();
        if (!Helpers.copyDirectory(sourceAd.getDir(), targetAd.getDir())) {
            error("Error while copying '" +
                    sourceAd.getDir().getPath() +
                    "' to '" +
                    targetAd.getDir().getPath() + "', deleting target.");
            if(!Helpers.deleteDirectory(targetAd.getDir())) {
                error("Could not delete '" + targetAd.getDir().getPath() + "'.");
            }
            return false;
        }
        return true;
    }

    /**
     * Marks the ad DOWNLOADING and queues a download of its URL into the temp dir; for identifier
     * a1 the file is a1.zip. The listener's handlers assert they run on the main thread.
     */
    private void downloadAd(final Ad ad) {
        mAdStates.setState(Ad.State.DOWNLOADING, ad.getIdentifier(), ad.getContainerDir());
        final File targetDir = ad.getTempDir();
        if (targetDir.exists() || targetDir.mkdirs()) {
            final File file = new File(ad.getTempDir(), ad.getIdentifier() + ".zip");
            final URLDownload download = mDownloadQueue.getUrlDownloadFactory()
                    .downloadToFile(ad.getRemoteURL(), file);
            download.setListener(new URLDownload.Listener() {

                // Only the first onCompletion is handled; later calls are ignored.
                boolean mDownloadCompleted = false;

                @Override
                public void onStart(URLDownload download) {
                    onAdDownloadStart(download, ad);
                }

                @Override
                public void onCompletion(URLDownload download, boolean success, Exception e) {
                    if (mDownloadCompleted) {
                        return;
                    }
                    mDownloadCompleted = true;
                    onAdDownloadCompletion(download, success, ad);
                }

                @Override
                public void onDownloadProgress(URLDownload download) {
                    onAdDownloadProgress(download, ad);
                }
            });
            mDownloadQueue.queueDownload(download);
        } else {
            String errorMsg = "Could not create temp directory: " + targetDir.getAbsolutePath();
            error(errorMsg);
            mAdStates.removeAd(ad.getIdentifier(), ad.getContainerDir());
            mAdManager.postOnLoadFailed(ad.getIdentifier(), ad.getContainerDir());
        }
    }

    /**
     * If the ad was deleted or re-pointed to another URL while it was queued, the download is
     * cancelled and a load failure is posted instead.
     */
    private void onAdDownloadStart(URLDownload download, Ad ad) {
        assertMainThread();
        if (cancelDownloadIfNeeded(download, ad)) {
            mAdManager.postOnLoadFailed(ad.getIdentifier(), ad.getContainerDir());
        } else {
            mAdManager.postOnDownloadStarted(ad.getIdentifier(), ad.getContainerDir());
        }

    }

    /**
     * Unzipping starts only for a successful download with HTTP 200 or 206, the expected length
     * when known, and an ad that is still current. Anything else fails the load and advances the
     * deferred queue.
     */
    private void onAdDownloadCompletion(URLDownload download, boolean success, Ad ad) {
        assertMainThread();
        final boolean adHasBeenDeleted = adHasBeenDeleted(ad);
        if (adHasBeenDeleted) {
            debug("Ad no longer exists.");
            final File packageFile = download.getDestinationFile();
            if (packageFile == null || !packageFile.delete()) {
                warn("Could not delete ad package.");
            }
        }

        // A non-positive byte size means the expected size is unknown.
        boolean correctDownloadSize = ad.getByteSize() <= 0 ||
                download.getReceivedTotalLength() == ad.getByteSize();
        boolean httpStatusOK = download.getHttpStatusCode() == 200 ||
                download.getHttpStatusCode() == 206;
        // Example: byteSize 5000 with 4800 bytes received fails even with status 200, while
        // byteSize 0 accepts any length.
        if (success && httpStatusOK && correctDownloadSize && !adHasBeenDeleted) {
            adDownloaded(ad, download);
        } else {
            error("Download from URL '" + download.getURL() + "' failed for ad '" + ad + "'.");
            // The record is kept when the ad was deleted, because it may now belong to a newer ad
            // with another URL.
            if (!adHasBeenDeleted) {
                mAdStates.removeAd(ad.getIdentifier(), ad.getContainerDir());
            }
            mAdManager.postOnLoadFailed(ad.getIdentifier(), ad.getContainerDir());
            checkForDeferredAds();
        }
    }

    /**
     * Example: byteSize 0 with an expected length of 2048 reports 2048 as the total; if both are
     * non-positive, it reports -1.
     */
    private void onAdDownloadProgress(URLDownload download, Ad ad) {
        assertMainThread();
        if (cancelDownloadIfNeeded(download, ad)) {
            mAdManager.postOnLoadFailed(ad.getIdentifier(), ad.getContainerDir());
        } else {
            long totalContentLength = ad.getByteSize();
            if(totalContentLength <= 0) {
                totalContentLength = download.getExpectedTotalContentLength();
            }
            // A non-positive length is reported as -1, in other words, unknown.
            if(totalContentLength <= 0) {
                totalContentLength = -1;
            }
            mAdManager.postOnDownloadProgress(
                    ad.getIdentifier(),
                    ad.getContainerDir(),
                    download.getReceivedTotalLength(),
                    totalContentLength);
        }
    }

    private boolean cancelDownloadIfNeeded(URLDownload download, Ad ad) {
        if (adHasBeenDeleted(ad)) {
            debug("Ad no longer exists.");
            download.cancel();
            return true;
        }
        return false;
    }

    /**
     * Deleted means no longer recorded in the states, recorded with another URL, or marked
     * DELETED.
     */
    private boolean adHasBeenDeleted(Ad ad) {
        // Comparing URLs lets a reload with a new URL invalidate work still running for the old
        // one. That reload deletes and recreates the record under the same identifier.
        Ad freshAdFromDir = mAdStates.getAd(ad.getIdentifier(), ad.getContainerDir());
        Ad.State state = mAdStates.getState(ad.getIdentifier(), ad.getContainerDir());
        return freshAdFromDir == null
                || !freshAdFromDir.getRemoteURL().equals(ad.getRemoteURL())
                || state == Ad.State.DELETED;
    }

    // This happens when the ad has downloaded, but not yet been unzipped.
    private void adDownloaded(final Ad ad, final URLDownload download) {
        debug("Downloaded file with length: " + download.getReceivedTotalLength());
        // The unzip runs off the main thread, and its outcome is applied on the main thread:
        // success marks EXISTS and posts loaded, while failure removes the record.
        mBackgroundThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                File destinationFile = download.getDestinationFile();
                if (destinationFile != null) {
                    final boolean unzippedSuccessfully = unzipAd(destinationFile, ad);
                    mMainThreadHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (unzippedSuccessfully) {
                                mAdStates.setState(
                                        Ad.State.EXISTS,
                                        ad.getIdentifier(),
                                        ad.getContainerDir());
                                mAdManager.postOnLoaded(ad.getIdentifier(), ad.getContainerDir());
                            } else {
                                error("Unzip failed for ad '" + ad + "'.");
                                mAdStates.removeAd(ad.getIdentifier(), ad.getContainerDir());
                                mAdManager.postOnLoadFailed(ad.getIdentifier(), ad.getContainerDir());
                            }
                            checkForDeferredAds();
                        }
                    });
                } else {
                    error("Destination file is null!");
                }
            }
        });
    }

    /**
     * Handles one deferred ad per call. Its replay may copy, defer again or download, and each
     * later completion takes the next one.
     */
    private void checkForDeferredAds() {
        if (mDeferredCopyAds.isEmpty()) { return; }
        debug("Deferred ads exist.");
        Ad deferredAd = mDeferredCopyAds.remove(0);
        loadAd(deferredAd);
    }

    /**
     * Replays the original arguments through the full loadAd, so the URL match and the state
     * checks are done again.
     */
    private void loadAd(final Ad deferredAd) {
        loadAd(
                deferredAd.getIdentifier(),
                deferredAd.getRemoteURL(),
                deferredAd.getByteSize(),
                deferredAd.getContainerDir());
    }

    /**
     * Extracts into <tempDir>/<identifier>, deletes the zip, calls copyMraid on the temp dir, then
     * renames the extraction to <containerDir>/<identifier>. Only extraction, parent directory
     * creation and the rename decide the result; failures to delete the zip, copy MRAID or remove
     * an old directory are just logged.
     */
    private boolean unzipAd(File downloadedFile, Ad ad) {
        assertNotMainThread();

        final File tempExtractDir = new File(ad.getTempDir(), ad.getIdentifier());

        // Decompress downloaded ZIP file
        final Unzip unzipper = new Unzip();

        if(!unzipper.extract(downloadedFile, tempExtractDir)) {
            error("Unzipping of ad failed: " + downloadedFile);
            return false;
        } else {
            if(!downloadedFile.delete()) {
                error("Could not delete file: " + downloadedFile.getName());
            }

            if (!mAdManager.copyMraid(ad.getIdentifier(), ad.getTempDir())) {
                error("Could not copy MRAID to " + ad.getTempDir().getPath());
            }

            File adContainerDir = new File(ad.getContainerDir(), ad.getIdentifier());

            // An old directory is removed first because renaming onto an existing directory
            // generally fails.
            if (adContainerDir.exists()) {
                debug("Ad directory already exists, deleting.");

                if(!Helpers.deleteDirectory(adContainerDir)) {
                    error("Could not delete directory: " + adContainerDir.getName());
                }
            }
            if(!adContainerDir.getParentFile().exists()) {
                // This can happen sometimes, typically because the container directory has been
                // deleted.
                debug("trying to rename to dir where parent dir does not exist, creating: " + adContainerDir.getParentFile());
                if(!adContainerDir.getParentFile().mkdirs()) {
                    error("Could not create parent dir.");
                    return false;
                }
            }
            if(tempExtractDir.renameTo(adContainerDir)) {
                return true;
            } else {
                error("Could not move ad from temp to container, " +
                        "failed to rename directory: " + tempExtractDir + " to: " + adContainerDir);
                return false;
            }
        }
    }

    /**
     * The worker thread runs tasks in order, so a delete posted here finishes before the unzip of
     * a re-download that loadAd starts afterwards for the same identifier.
     */
    private void performDeleteAd(final String identifier, final File containerDir) {
        debug("Deleting ad '" + identifier + "' from container: " + containerDir.getPath());
        mAdStates.removeAd(identifier, containerDir);

        mBackgroundThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                File adDir = new File(containerDir, identifier);
                if (!adDir.exists()) {
                    warn("No ad with identifier '" + identifier + "' found in container: " +
                            containerDir.getPath());
                    return;
                }
                if (Helpers.deleteDirectory(adDir)) {
                    debug("Ad '" + identifier + "' deleted.");
                } else {
                    error("Could not delete " + adDir.getPath());
                }
            }
        });
    }

    /**
     * Logs the mismatch and has AdStates re-check every recorded ad against the disk.
     */
    private void verifyAllAds() {
        error("Ad state mismatch! " +
                "Verifying all ad states. This has likely happened because a container directory " +
                "has been deleted without calling deleteContainer().");
        mAdStates.verifyAllAds();
    }
}
