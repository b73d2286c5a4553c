/*
 * Retries a download by starting a fresh inner download from the factory on each attempt, with
 * delays decided by DownloadRetry. The first attempt gets a 5 second timeout and every retry 60
 * seconds. A retryable HTTP status, whether it arrives as success or failure, and a failure
 * carrying a 2xx status are retried after a delay; other results pass straight to the listener.
 * Progress is forwarded only when it passes the highest value already reported, so a restarted
 * attempt doesn't move progress backwards, and every cancel invalidates retries already scheduled.
 */
package fi.selbenix.common.richiefetch.download;

import fi.selbenix.common.Mutable;
import fi.selbenix.common.interfaces.RunnableQueue;
import fi.selbenix.common.networking.DownloadRetry;

/**
 * IFileDownload decorator to retry failed download operations.
 */
public class RetryingFileDownload implements IFileDownload, FileDownloadListener {

  interface TimeoutFileDownloadFactory {
    IFileDownload getFileDownload(int timeoutInSeconds);
  }

  private final TimeoutFileDownloadFactory mDownloadFactory;
  private final RunnableQueue mDelayedRetryQueue;

  private IFileDownload mFileDownload;
  private FileDownloadListener mFileDownloadListener;

  private DownloadRetry mDownloadRetry;
  /**
   * Bytes received in the current attempt, reset by each start; a positive value makes the retry
   * decision use the byte-aware shouldRetry.
   */
  private long mBytesReceived;
  private long mHighestNotifiedReceivedBytes = 0;
  /** Incremented on every cancel so that retries posted before a cancel do not start. */
  private int mCancelCount = 0;

  RetryingFileDownload(TimeoutFileDownloadFactory fileDownloadFactory, RunnableQueue delayedQueue) {
    mDownloadFactory = fileDownloadFactory;
    mDelayedRetryQueue = delayedQueue;
  }

  @Override
  public void start(FileDownloadListener downloadListener) {
    mBytesReceived = 0;
    boolean firstAttempt = mDownloadRetry == null;
    mFileDownloadListener = downloadListener;
    // mDownloadRetry is created only at the first retry, so while it is null this is the first
    // attempt and gets 5 seconds; every later attempt gets 60.
    mFileDownload = mDownloadFactory.getFileDownload(firstAttempt ? 5 : 60);
    mFileDownload.start(this);
  }

  @Override
  public void cancel() {
    mCancelCount++;
    if (mFileDownload != null) {
      mFileDownload.cancel();
    }
  }

  @Override
  public void onStart(IFileDownload download) {

  }

  @Override
  public void onSucceedDownloadToPath(IFileDownload download, String path, int statusCode) {
    if (DownloadRetry.isRetryableFailureHTTPStatus(statusCode)) {
      retryDownloadWithStatusCode(statusCode, null);
    } else if (mFileDownloadListener != null) {
      mFileDownloadListener.onSucceedDownloadToPath(this, path, statusCode);
    }
  }

  @Override
  public void onFailedDownload(IFileDownload download, int statusCode, Exception exception) {
    // A failure reported with status 204 gives 204 / 100 = 2 and is retried even though the status
    // looks successful.
    boolean success = statusCode / 100 == 2;
    if (DownloadRetry.isRetryableFailureHTTPStatus(statusCode) || success) {
      retryDownloadWithStatusCode(statusCode, exception);
      return;
    }

    mFileDownloadListener.onFailedDownload(this, statusCode, exception);
  }

  @Override
  public void onDownloadProgress(IFileDownload download, long bytesReceived, long totalBytes) {
    mBytesReceived = bytesReceived;
    // If one attempt reached 500 bytes and failed, a retry reporting 100 and 300 is suppressed,
    // and 600 is forwarded.
    if (mHighestNotifiedReceivedBytes < bytesReceived) {
      mHighestNotifiedReceivedBytes = bytesReceived;
      if (mFileDownloadListener != null) {
        mFileDownloadListener.onDownloadProgress(this, bytesReceived, totalBytes);
      }
    }
  }

  private void retryDownloadWithStatusCode(int statusCode, Exception exception) {
    if (mDownloadRetry == null) {
      mDownloadRetry = new DownloadRetry();
    }

    Mutable<Float> timeToWait = new Mutable<>(0.0f);
    boolean retry;
    if (mBytesReceived > 0) {
      retry = mDownloadRetry.shouldRetry(mBytesReceived, timeToWait);
    } else {
      retry = mDownloadRetry.shouldRetry(timeToWait);
    }

    // Seconds to milliseconds: a wait of 1.5 gives 1500.
    long timeToWaitInMillis = (long)(1000 * timeToWait.getValue());
    if (retry) {
      // The count captured now is compared when the delayed task runs; any cancel in between
      // changes mCancelCount and the retry is dropped.
      final int cancelCount = mCancelCount;
      mDelayedRetryQueue.postDelayed(timeToWaitInMillis, () -> {
        if (cancelCount == mCancelCount) {
          start(mFileDownloadListener);
        }
      });
      return;
    }

    // Reached when DownloadRetry declines another attempt; the last status and exception are
    // passed on.
    if (mFileDownloadListener != null) {
      mFileDownloadListener.onFailedDownload(this, statusCode, exception);
    }
  }

}
