package fi.selbenix.ads;

import fi.selbenix.common.Log;
import fi.selbenix.common.interfaces.AppdataNetworking;
import fi.selbenix.common.urldownload.URLDownload;

import java.io.File;
import java.net.URL;
import java.util.concurrent.Executor;

/**
 * Fetches the mraid.js of this SDK version (<baseUrl>ads/mraid/<version>/mraid.js) into the file
 * MraidFiles names. The download goes to a temporary file, which replaces the kept one on the
 * executor, so a failed download leaves the previous copy in place.
 */
class MraidManager {
    private final URL mMraidUrl;
    private final File mBaseDir;
    private final Executor mExecutor;
    private final AppdataNetworking mAppdataNetworking;
    private final MraidFiles mMraidFiles;
    private boolean mDownloading;

    MraidManager(String baseUrl, String version, File baseDir, Executor executor,
                 AppdataNetworking appdataNetworking, MraidFiles mraidFiles) {
        mMraidUrl = URLDownload.getUrlFromString(baseUrl + "ads/mraid/" + version + "/mraid.js");
        mBaseDir = baseDir;
        mExecutor = executor;
        mAppdataNetworking = appdataNetworking;
        mMraidFiles = mraidFiles;
    }

    /**
     * Main thread. A refresh while one is running does nothing.
     */
    void refresh() {
        if (mDownloading || mMraidUrl == null) {
            return;
        }
        mDownloading = true;
        final File tempFile = new File(mBaseDir, mMraidFiles.getMraidFile().getName() + ".download");
        URLDownload download = mAppdataNetworking.getUrlDownloadFactory().downloadToFile(mMraidUrl, tempFile);
        download.setListener(new URLDownload.Listener() {
            @Override
            public void onCompletion(URLDownload download, boolean success, Exception exception) {
                mDownloading = false;
                if (!success || download.getHttpStatusCode() != 200) {
                    Log.warn("MRAID download failed, status " + download.getHttpStatusCode());
                    tempFile.delete();
                    return;
                }
                mExecutor.execute(() -> {
                    File mraidFile = mMraidFiles.getMraidFile();
                    if (!tempFile.renameTo(mraidFile)) {
                        Log.error("Could not move MRAID to " + mraidFile.getPath());
                    }
                });
            }
        });
        mAppdataNetworking.queueDownload(download);
    }
}
