/*
 * Lets several requests for one file share a single transfer. start keeps the listener and
 * registers this request with the shared download; cancel flags it and unregisters it.
 */
package fi.selbenix.common.richiefetch.download;

/** One request for a file that a shared MultilistenerDownload fetches once and copies to each destination. */
public class DeduplicatedFileDownload implements IFileDownload {
  private final MultilistenerDownload mSharedDownload;
  private final String mDestinationPath;
  private volatile boolean mCancelled;
  FileDownloadListener mListener;

  public DeduplicatedFileDownload(MultilistenerDownload sharedDownload, String destinationPath) {
    mSharedDownload = sharedDownload;
    mDestinationPath = destinationPath;
  }

  @Override
  public void start(FileDownloadListener listener) {
    // The listener is set before registering, so it is there if the shared download reports right
    // away.
    mListener = listener;
    mSharedDownload.addListenerDownload(this);
  }

  @Override
  public void cancel() {
    // Flagged first, so anything still holding this request can see it is cancelled.
    mCancelled = true;
    mSharedDownload.removeListenerDownload(this);
  }

  public boolean isCancelled() {
    return mCancelled;
  }

  public String destinationPath() {
    return mDestinationPath;
  }
}
