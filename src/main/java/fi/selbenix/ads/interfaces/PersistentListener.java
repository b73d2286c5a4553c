package fi.selbenix.ads.interfaces;

import java.io.File;

/**
 * Hears about every ad load of the AdManager, on the main thread.
 */
public interface PersistentListener {
    void onLoadStarted(String identifier, File containerDir);

    void onLocalCopyStarted(String identifier, File containerDir);

    void onDownloadStarted(String identifier, File containerDir);

    void onDownloadProgress(String identifier, File containerDir, long bytesDownloaded, long downloadTotalBytes);

    void onLoaded(String identifier, File containerDir);

    void onLoadFailed(String identifier, File containerDir);
}
