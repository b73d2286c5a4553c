package fi.selbenix.ads;

import fi.selbenix.common.interfaces.AppdataNetworking;
import fi.selbenix.common.urldownload.URLDownload;

/**
 * Downloads the slot-ad selector script. The given download is used for the first fetch; later
 * fetches make a new download of the same URL. A known ETag is sent as If-None-Match, so an
 * unchanged script (304) is not downloaded again.
 */
class SlotAdSelectorDownloader {
    interface Completion {
        /**
         * Main thread. The script is null when it is unchanged or could not be downloaded.
         */
        void onComplete(String adSelectorJavascript, String etag);
    }

    private final AppdataNetworking mAppdataNetworking;
    private URLDownload mNextDownload;

    SlotAdSelectorDownloader(AppdataNetworking appdataNetworking, URLDownload adSelectorDownload) {
        mAppdataNetworking = appdataNetworking;
        mNextDownload = adSelectorDownload;
    }

    void download(String etag, Completion completion) {
        URLDownload download = mNextDownload;
        mNextDownload = mAppdataNetworking.getUrlDownloadFactory().downloadToMemory(download.getURL());
        if (etag != null) {
            download.setRequestHeader("If-None-Match", etag);
        }
        download.setListener(new URLDownload.Listener() {
            @Override
            public void onCompletion(URLDownload download, boolean success, Exception exception) {
                if (success && download.getHttpStatusCode() == 200) {
                    completion.onComplete(download.getResponseAsUTF8String(), download.getEtag());
                } else {
                    completion.onComplete(null, null);
                }
            }
        });
        mAppdataNetworking.queueDownload(download);
    }
}
