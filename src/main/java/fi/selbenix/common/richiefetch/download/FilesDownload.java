/*
 * Runs one download per manifest file, each obtained from the factory, and merges their callbacks
 * into one listener: combined byte progress, a notice per finished file, and a single overall
 * success or failure. start creates and registers every download before starting any, so lookups
 * and progress sums cover all files from the first callback. Three maps share the state: file to
 * unfinished download (an empty map means success), download back to file, and relative path to a
 * per-file state record. cancel sets a flag that silences later success, failure and progress
 * callbacks, and empties all three maps.
 */
package fi.selbenix.common.richiefetch.download;

import fi.selbenix.common.richiefetch.manifest.ManifestFile;

import java.util.HashMap;
import java.util.List;

/**
 * A group files download that notifies when all of them have been downloaded or it fails.
 */
public class FilesDownload implements FileDownloadListener {
  private FilesDownloadListener mListener;
  private final List<ManifestFile> mFiles;
  private final FileDownloadFactory mDownloadFactory;

  /**
   * Holds only downloads not yet finished: a file's entry is removed when it succeeds, and
   * checkForSuccess treats an empty map as the whole group being done.
   */
  private HashMap<ManifestFile, IFileDownload> mDownloads = new HashMap<>();
  private HashMap<IFileDownload, ManifestFile> mFilesLookup = new HashMap<>();
  /**
   * Keyed by relative path, so two manifest files with the same relative path share one state
   * entry, the later one replacing the earlier.
   */
  private HashMap<String, FileDownloadState> mDownloadState = new HashMap<>();

  private boolean mIsCancelled = false;
  /**
   * Sum of the positive manifest sizes only; sizes 100, -1 and 50 give 150, and a file of unknown
   * size adds nothing to the total.
   */
  private long mTotalbytesExpected = 0;

  /**
   * A null result for any file makes start fail the whole group before any download is started.
   */
  interface FileDownloadFactory {
    IFileDownload downloadForFile(ManifestFile file);
  }

  FilesDownload(List<ManifestFile> files, FileDownloadFactory downloadFactory) {
    mFiles = files;
    mDownloadFactory = downloadFactory;
  }

  interface FilesDownloadListener {
    void onDownloadProgress(FilesDownload download, long bytesReceived, long bytesExpected);
    void onFileCompleteDownload(FilesDownload download, ManifestFile file, String path);
    void onFilesDownloadSuccess(FilesDownload download);
    void onFilesDownloadFailed(FilesDownload download, Exception error);
  }

  public void start(FilesDownloadListener downloadListener) {
    mListener = downloadListener;
    mTotalbytesExpected = 0;

    // Every download and state is registered in this first loop and started only in the second, so
    // notifyProgress, which waits until no state is 0, can't report before all files are known.
    for (ManifestFile manifestFile : mFiles) {
      IFileDownload fileDownload = mDownloadFactory.downloadForFile(manifestFile);
      if (fileDownload == null) {
        // Cancels the downloads created so far, none of which has been started, and reports
        // failure with a null error.
        failed(null);
        return;
      }

      mDownloads.put(manifestFile, fileDownload);
      mFilesLookup.put(fileDownload, manifestFile);
      FileDownloadState fileDownloadState = new FileDownloadState();
      // 0: not started
      fileDownloadState.downloadState = 0;
      mDownloadState.put(manifestFile.getRelativePath(), fileDownloadState);

      if (manifestFile.getSize() > 0) {
        mTotalbytesExpected += manifestFile.getSize();
      }
    }

    // With no files no download callback would ever arrive, so success is reported at once because
    // mDownloads is empty.
    if (mFiles.isEmpty()) {
      checkForSuccess();
      return;
    }

    for (ManifestFile manifestFile : mFiles) {
      IFileDownload download = mDownloads.get(manifestFile);
      download.start(this);
    }
  }

  public void cancel() {
    mIsCancelled = true;
    cancelAllDownloads();
    mFilesLookup.clear();
    mDownloads.clear();
    mDownloadState.clear();
  }

  @Override
  public void onSucceedDownloadToPath(IFileDownload download, String path, int statusCode) {
    if (mIsCancelled) {
      return;
    }

    ManifestFile manifestFile = mFilesLookup.get(download);
    if (manifestFile == null) { return; }

    FileDownloadState fileDownloadState = mDownloadState.get(manifestFile.getRelativePath());
    // a finished file that reported no progress counts with its manifest size
    if (fileDownloadState.totalBytesReceived == 0 && manifestFile.getSize() > 0) {
      fileDownloadState.totalBytesReceived = manifestFile.getSize();
    }
    // 2: finished
    fileDownloadState.downloadState = 2;

    // The file stays in the lookup and state maps, so its bytes keep counting in the combined
    // progress.
    mDownloads.remove(manifestFile);

    // Progress is reported before the per-file notice, and success is checked last, after this
    // file has left mDownloads.
    notifyProgress();
    if (mListener != null) {
      mListener.onFileCompleteDownload(this, manifestFile, path);
    }
    checkForSuccess();
  }

  @Override
  public void onFailedDownload(IFileDownload download, int statusCode, Exception error) {
    if (mIsCancelled) {
      return;
    }

    ManifestFile manifestFile = mFilesLookup.get(download);
    if (manifestFile == null) { return; }

    FileDownloadState fileDownloadState = mDownloadState.get(manifestFile.getRelativePath());
    // 2: finished
    fileDownloadState.downloadState = 2;
    failed(error);
  }

  @Override
  public void onDownloadProgress(IFileDownload download, long totalBytesReceived, long totalBytesExpected) {
    if (mIsCancelled) {
      return;
    }

    ManifestFile manifestFile = mFilesLookup.get(download);
    if (manifestFile == null) { return; }

    FileDownloadState fileDownloadState = mDownloadState.get(manifestFile.getRelativePath());
    // Replaced rather than added, since each callback carries the file's cumulative byte count.
    fileDownloadState.totalBytesReceived = totalBytesReceived;

    notifyProgress();
  }

  @Override
  public void onStart(IFileDownload download) {
    // There is no cancel check here; after cancel the maps are empty, so the lookup returns null
    // and nothing happens.
    ManifestFile manifestFile = mFilesLookup.get(download);
    if (manifestFile == null) {
      return;
    }

    FileDownloadState fileDownloadState = mDownloadState.get(manifestFile.getRelativePath());
    // 1: in progress
    fileDownloadState.downloadState = 1;

    notifyProgress();
  }

  /**
   * Sums received bytes over all files but reports nothing while any file is still 0 (not
   * started); with three files at 40, 10 and not started there is no report, and once the third
   * starts it reports 50 of mTotalbytesExpected.
   */
  private void notifyProgress() {
    long totalBytesDownload = 0;
    for (FileDownloadState fileDownloadState : mDownloadState.values()) {
      if (fileDownloadState.downloadState == 0) {
        return; //do not report progress until every file has started downloading
      }
      totalBytesDownload += fileDownloadState.totalBytesReceived;
    }

    if (mListener != null) {
      mListener.onDownloadProgress(this, totalBytesDownload, mTotalbytesExpected);
    }
  }

  private void checkForSuccess() {
    // Fires when the last unfinished download has been removed by a success callback.
    if (mDownloads.size() <= 0 && mListener != null) {
      mListener.onFilesDownloadSuccess(this);
    }
  }

  private void failed(Exception error) {
    cancelAllDownloads();
    if (mListener != null) {
      mListener.onFilesDownloadFailed(this, error);
    }
  }

  private void cancelAllDownloads() {
    // Files that already succeeded were removed from this map, so only unfinished downloads are
    // cancelled.
    for (IFileDownload download : mDownloads.values()) {
      if (download == null) {
        continue;
      }
      download.cancel();
    }
  }
}
