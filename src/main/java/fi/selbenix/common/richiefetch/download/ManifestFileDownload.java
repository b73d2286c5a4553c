/*
 * Wraps a download, created lazily by a factory, with file checks: a target file of the right size
 * is reused, a leftover temporary file of the right size is moved into place, and mismatched files
 * are deleted and downloaded again. File work runs on the file system executor, every listener
 * callback is posted to the callback queue, and the inner download is created and started from the
 * callback queue. Any file that lands at the temporary path is size-checked and renamed to the
 * destination, and success always reports the destination path with status -1.
 */
package fi.selbenix.common.richiefetch.download;

import fi.selbenix.common.interfaces.RunnableQueue;

import java.io.File;
import java.util.concurrent.Executor;

/**
 * IFileDownload decorator to perform file preflight checks before starting the actual download.
 */
public class ManifestFileDownload implements IFileDownload, FileDownloadListener {
  private final String mDestinationPath;
  private final String mDownloadPath;
  /**
   * -1 means the size is unknown and turns off every size check; only a positive size produces
   * progress reports for files found on disk.
   */
  private final long mDownloadSize;
  private final DownloadFactory mDownloadFactory;
  private final Executor mFilesystemExecutor;
  private final RunnableQueue mCallbackQueue;

  /**
   * Null until startActualDownload has run, so a cancel before then only sets mCancelled, which
   * stops the posted start.
   */
  private IFileDownload mFileDownload;
  private FileDownloadListener mListener;
  private boolean mCancelled = false;

  public interface DownloadFactory {
    IFileDownload getDownload();
  }

  public ManifestFileDownload(String destinationPath,
                              String downloadPath,
                              long downloadSize,
                              DownloadFactory factory,
                              Executor fileSystemExecutor,
                              RunnableQueue callbackQueue) {
    mDestinationPath = destinationPath;
    mDownloadPath = downloadPath;
    mDownloadSize = downloadSize;
    mDownloadFactory = factory;
    mFilesystemExecutor = fileSystemExecutor;
    mCallbackQueue = callbackQueue;
  }

  @Override
  public void start(FileDownloadListener downloadListener) {
    if (mCancelled) {
      return;
    }

    mListener = downloadListener;
    preflightCheck();
  }

  @Override
  public void cancel() {
    mCancelled = true;
    if (mFileDownload == null) {
      return;
    }

    mFileDownload.cancel();
  }

  @Override
  public void onStart(IFileDownload download) {
    onStart();
  }

  @Override
  public void onSucceedDownloadToPath(IFileDownload download, String path, int statusCode) {
    // The inner download's file goes through the same size check and rename as a leftover
    // temporary file.
    fileDownloaded(path);
  }

  @Override
  public void onDownloadProgress(IFileDownload download, long bytesReceived, long totalBytes) {
    onDownloadProgress(bytesReceived, totalBytes);
  }

  @Override
  public void onFailedDownload(IFileDownload download, int statusCode, Exception exception) {
    failed(statusCode, exception);
  }

  /**
   * Checks if the target file exists with the expected size (if server reported it) or if the temporal file exists,
   * otherwise triggers the download operation.
   */
  private void preflightCheck() {
    mFilesystemExecutor.execute(() -> {
      File target = new File(mDestinationPath);
      if (target.exists()) {
        // With 1000 bytes expected and 900 on disk, the file is deleted and downloaded again; with
        // -1 any existing target is accepted as it is.
        if (mDownloadSize != -1 && target.length() != mDownloadSize) {
          //size mismatch, download again
          target.delete();
          startActualDownload();
          return;
        }

        // The file is already in place; report it as fully received when its size is known.
        if (mDownloadSize > 0) {
          notifyReceivedBytes(mDownloadSize, mDownloadSize);
        }
        successfulFileDownload(mDestinationPath);
        return;
      }

      File downloadFile = new File(mDownloadPath);
      if (downloadFile.exists()) {
        long fileSize = downloadFile.length();
        // With an unknown size, any leftover temporary file is taken as complete.
        if (mDownloadSize == -1) {
          fileDownloaded(mDownloadPath);
          return;
        }

        if (fileSize == mDownloadSize) {
          notifyReceivedBytes(mDownloadSize, mDownloadSize);
          fileDownloaded(mDownloadPath);
          //will trigger downloaded file operations
        } else {
          // A partial file that can't be deleted ends in failure with status -1 and no exception
          // instead of a new download.
          if (downloadFile.delete()) {
            startActualDownload();
          } else {
            failed(-1, null);
          }
        }
      } else {
        startActualDownload();
      }
    });
  }

  private void fileDownloaded(String downloadedPath) {
    mFilesystemExecutor.execute(() -> {
      File downloadedFile = new File(downloadedPath);
      long downloadedFileSize = downloadedFile.length();
      // Expecting 1000 bytes and finding 999 fails; the temporary file stays, so the next
      // preflight check sees the size mismatch, deletes it and downloads again.
      if (downloadedFileSize != mDownloadSize && mDownloadSize != -1) {
        failed(-1, null);
        return;
      }

      File target = new File(mDestinationPath);
      if (!target.getParentFile().exists() && !target.getParentFile().mkdirs()) {
        //Failed creating path for file
        failed(-1, null);
        return;
      }

      // Moves the temporary file to the destination; if the move fails the temporary file stays
      // where it was and the download fails with status -1.
      if (!downloadedFile.renameTo(target)) {
        //Failed renaming file
        failed(-1, null);
        return;
      }

      successfulFileDownload(mDestinationPath);
    });
  }

  private void failed(int statusCode, Exception exception) {
    if (mListener != null) {
      mCallbackQueue.post(() -> mListener.onFailedDownload(this, statusCode, exception));
    }
  }

  private void successfulFileDownload(String downloadFilePath) {
    if (mListener != null) {
      // -1 because no HTTP status exists for a file found or moved on disk.
      mCallbackQueue.post(() -> mListener.onSucceedDownloadToPath(this, downloadFilePath, -1));
    }
  }

  private void notifyReceivedBytes(long downloadedFileSize, long downloadSize) {
    if (mListener != null) {
      mCallbackQueue.post(() -> mListener.onDownloadProgress(this, downloadedFileSize, downloadSize));
    }
  }

  private void onDownloadProgress(final long bytesReceived, final long totalBytes) {
    if (mListener != null) {
      mCallbackQueue.post(() -> mListener.onDownloadProgress(this, bytesReceived, totalBytes));
    }
  }

  private void onStart() {
    if (mListener != null) {
      mCallbackQueue.post(() -> mListener.onStart(this));
    }
  }

  private void startActualDownload() {
    // mCancelled is checked when the posted task runs, so a cancel between posting and running
    // prevents the inner download from being created.
    mCallbackQueue.post(() -> {
      if (mCancelled) {
        return;
      }
      mFileDownload = mDownloadFactory.getDownload();
      mFileDownload.start(this);
    });
  }
}
