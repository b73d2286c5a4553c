package fi.selbenix.ads.interfaces;

/**
 * Fetches the anonymous analytics token and tells its listener the result.
 */
public interface IAnalyticsUserTokenDownloader {
    void setTokenListener(TokenListener tokenListener);

    void fetchUserToken();

    interface TokenListener {
        void onReceivedToken(String token);

        void onFailedTokenDownload();
    }
}
