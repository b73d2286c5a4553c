/*
 * Fetches a user token by sending a POST to a fixed URL and reports either the response's "token"
 * string or a failure to a single listener. mIsDownloading keeps at most one request in flight:
 * calls to fetchUserToken made while one is pending return without queueing another.
 */
package fi.selbenix.ads;

import fi.selbenix.ads.interfaces.IAnalyticsUserTokenDownloader;
import fi.selbenix.common.Log;
import fi.selbenix.common.interfaces.IUrlDownloadQueue;
import fi.selbenix.common.urldownload.URLDownload;

import java.net.URL;

import org.json.JSONObject;

/**
 * This class handles downloading and listening for user tokens.
 */
class AnalyticsUserTokenDownloader implements IAnalyticsUserTokenDownloader {
    private final String mTokenUrl;
    private final IUrlDownloadQueue mDownloadQueue;
    /**
     * Set just before queueing and cleared at the start of the completion callback, so the
     * listener may trigger a new fetch.
     */
    private boolean mIsDownloading;

    /**
     * A single listener: setting another one replaces it. While it is null, results are dropped
     * silently.
     */
    private TokenListener mTokenListener;

    AnalyticsUserTokenDownloader(String tokenUrl, IUrlDownloadQueue urlDownloadQueue) {
        mDownloadQueue = urlDownloadQueue;
        mTokenUrl = tokenUrl;
    }

    @Override
    public void setTokenListener(TokenListener mTokenListener) {
        this.mTokenListener = mTokenListener;
    }

    @Override
    public void fetchUserToken() {
        if(mIsDownloading)
            return;

        URL url = URLDownload.getUrlFromString(mTokenUrl);
        // An invalid URL returns without notifying the listener and without setting the flag, so a
        // later call tries again.
        if(url == null) {
            Log.error("Invalid URL.");
            return;
        }
        mIsDownloading = true;

        final URLDownload tokenRequest = mDownloadQueue.getUrlDownloadFactory().downloadToMemory(url);
        tokenRequest.setContentType("application/x-www-form-urlencoded");
        tokenRequest.setRequestMethod(URLDownload.RequestMethod.POST);
        tokenRequest.setListener(new URLDownload.Listener() {
            @Override
            public void onCompletion(URLDownload download, boolean error, Exception exception) {
                mIsDownloading = false;
                // Any non-null body is parsed regardless of the error flag or HTTP status. A null
                // body is reported as a failure.
                if(tokenRequest.getResponseAsUTF8String() != null)
                    tokenDownloaded(tokenRequest.getResponseAsUTF8String());
                else if(mTokenListener != null) {
                    mTokenListener.onFailedTokenDownload();
                }
            }
        });
        mDownloadQueue.queueDownload(tokenRequest);
    }

    private void tokenDownloaded(String response) {
        try {
            // Invalid JSON or a missing or non-string "token" key throws JSONException. The catch
            // turns this into a failure callback.
            JSONObject obj = new JSONObject(response);
            String token = obj.getString("token");
            Log.debug("Got user token: " + token);
            if(mTokenListener != null)
                mTokenListener.onReceivedToken(token);
        } catch (Exception e) {
            Log.warn(e.toString());

            if(mTokenListener != null)
                mTokenListener.onFailedTokenDownload();
        }
    }
}
