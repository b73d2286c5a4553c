/*
 * Shares one underlying download among several DeduplicatedFileDownload objects registered through
 * addListenerDownload. Start and progress callbacks are forwarded to the listener of each
 * registered download that is not cancelled. On success the file is copied on the file system
 * executor to every non-cancelled download's destination, each result is posted to the callback
 * queue, and then the registrations are cleared and the shared file deleted. A failure is
 * forwarded directly to each listener and also clears the registrations, and an optional owner
 * listener, held weakly, hears the overall outcome first.
 */
package fi.selbenix.common.richiefetch.download;

import fi.selbenix.common.Helpers;
import fi.selbenix.common.Log;
import fi.selbenix.common.interfaces.RunnableQueue;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

/*
  Consolidated download: one underlying download whose result is copied to the
  destination path of every registered DeduplicatedFileDownload that is not cancelled.
  */

class MultilistenerDownload implements FileDownloadListener {

  IFileDownload download;

  String hashId;

  boolean isStarted;

  // all listeners that want to know of the result
  private final List<DeduplicatedFileDownload> mListenerDownloads = new ArrayList<>();

  private final Executor mFileSystemExecutor;
  private final RunnableQueue mCallbackQueue;

  /**
   * Held weakly so this object does not keep the owner reachable; once the owner is collected,
   * get() returns null and the owner callbacks are skipped.
   */
  private WeakReference<RichieFetchMultilistenerDownloadListener> mListener;

  interface RichieFetchMultilistenerDownloadListener {
    void onSucceedDownloadToPath(MultilistenerDownload download, String path);
    void onFailedDownload(MultilistenerDownload download, Exception error);
  }

  public MultilistenerDownload(Executor fileSystemExecutor, RunnableQueue callbackQueue) {
    mFileSystemExecutor = fileSystemExecutor;
    mCallbackQueue = callbackQueue;
  }

  public void setListener(RichieFetchMultilistenerDownloadListener listener) {
    this.mListener = new WeakReference<>(listener);
  }

  public void addListenerDownload(final DeduplicatedFileDownload listenerDownload) {
    synchronized (mListenerDownloads) {
      mListenerDownloads.add(listenerDownload);
    }
  }

  public void removeListenerDownload(final DeduplicatedFileDownload listenerDownload) {
    synchronized (mListenerDownloads) {
      mListenerDownloads.remove(listenerDownload);
    }
  }

  /**
   * Counts every registered download, cancelled ones included.
   */
  public int numListeners() {
    return mListenerDownloads.size();
  }

  @Override
  public void onSucceedDownloadToPath(IFileDownload download, String path, int statusCode) {
    // The owner hears success before any copying starts, since the copies run later on the
    // executor.
    if (this.mListener != null && this.mListener.get() != null) {
      this.mListener.get().onSucceedDownloadToPath(this, path);
    }

    mFileSystemExecutor.execute(() -> {
      // Iterates a copy so that downloads added or removed meanwhile don't disturb the loop.
      List<DeduplicatedFileDownload> listeners = listeners();
      for (DeduplicatedFileDownload listener : listeners) {
        if (listener.isCancelled()) {
          continue;
        }

        File destination = new File(listener.destinationPath());
        // The result of mkdirs is ignored; whether the parent directory exists afterwards decides
        // success.
        destination.getParentFile().mkdirs();

        boolean success = destination.getParentFile().exists();
        // An existing destination file is not overwritten and counts as success.
        if (success && ! destination.exists()) {
          File downloadFile = new File(path);
          success = Helpers.copyFile(downloadFile, destination);
        }

        // Cancellation is checked again after the copy, so a download cancelled while its copy ran
        // gets no callback.
        if (!listener.isCancelled() && listener.mListener != null) {
          boolean finalSuccess = success;
          mCallbackQueue.post(() -> {
            if (finalSuccess) {
              listener.mListener.onSucceedDownloadToPath(listener, listener.destinationPath(), statusCode);
            } else {
              listener.mListener.onFailedDownload(listener, statusCode, null);
            }
          });
        }
      }

      // Clears the registrations so that a later callback from the same download can't deliver to
      // them again.
      mListenerDownloads.clear();

      File file = new File(path);
      // The shared file is deleted only after every copy, since each copy reads from it.
      if (!file.delete()) {
        Log.error("Couldn't remove downloaded file: " + path);
      }
    });
  }

  @Override
  public void onFailedDownload(IFileDownload download, int statusCode, Exception error) {
    if (this.mListener != null && this.mListener.get() != null) {
      this.mListener.get().onFailedDownload(this, error);
    }

    // Unlike success, failures reach each listener on the calling thread without being posted to
    // the callback queue.
    List<DeduplicatedFileDownload> listeners = listeners();
    for (DeduplicatedFileDownload listener : listeners) {
      if (!listener.isCancelled() && listener.mListener != null) {
        listener.mListener.onFailedDownload(listener, statusCode, error);
      }
    }
    mListenerDownloads.clear();
  }

  @Override
  public void onDownloadProgress(IFileDownload download, long bytesReceived, long bytesExpected) {
    List<DeduplicatedFileDownload> listeners = listeners();
    for (DeduplicatedFileDownload listener : listeners) {
      if (!listener.isCancelled() && listener.mListener != null) {
        listener.mListener.onDownloadProgress(listener, bytesReceived, bytesExpected);
      }
    }
  }

  @Override
  public void onStart(IFileDownload download) {
    List<DeduplicatedFileDownload> listeners = listeners();
    for (DeduplicatedFileDownload listener : listeners) {
      if (!listener.isCancelled() && listener.mListener != null) {
        listener.mListener.onStart(listener);
      }
    }
  }

  private List<DeduplicatedFileDownload> listeners() {
    return new ArrayList<>(mListenerDownloads);
  }
}
