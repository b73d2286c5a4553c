// Stand-in for Cronet (org.chromium.net, not served here): a small working replacement that hands the requests to OkHttp.
package org.chromium.net;

import android.content.Context;
import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.util.concurrent.Executor;
import okhttp3.Cache;
import okhttp3.OkHttpClient;

/** An HTTP engine: one OkHttp client (redirects left to the caller, as Cronet does), with its disk cache if enabled. */
public class CronetEngine {
  final OkHttpClient mClient;
  final String mUserAgent;

  CronetEngine(OkHttpClient client, String userAgent) {
    mClient = client;
    mUserAgent = userAgent;
  }

  public UrlRequest.Builder newUrlRequestBuilder(String url, UrlRequest.Callback callback, Executor executor) {
    return new UrlRequest.Builder(this, url, callback, executor);
  }

  /** A plain HttpURLConnection to url (the platform's). */
  public URLConnection openConnection(URL url) throws IOException {
    URLConnection connection = url.openConnection();
    if (mUserAgent != null) connection.setRequestProperty("User-Agent", mUserAgent);
    return connection;
  }

  /** Stops the engine's threads and closes its cache; requests can't be made after. */
  public void shutdown() {
    mClient.dispatcher().executorService().shutdown();
    try {
      if (mClient.cache() != null) mClient.cache().close();
    } catch (IOException ignored) {
    }
  }

  public static class Builder {
    public static final int HTTP_CACHE_DISABLED = 0;
    public static final int HTTP_CACHE_DISK = 3;

    private String mUserAgent;
    private String mStoragePath;
    private int mCacheMode = HTTP_CACHE_DISABLED;
    private long mCacheSize;

    public Builder(Context context) {}

    public Builder setUserAgent(String userAgent) { mUserAgent = userAgent; return this; }

    public Builder setStoragePath(String path) { mStoragePath = path; return this; }

    public Builder enableHttpCache(int cacheMode, long maxSize) { mCacheMode = cacheMode; mCacheSize = maxSize; return this; }

    public CronetEngine build() {
      OkHttpClient.Builder client = new OkHttpClient.Builder().followRedirects(false).followSslRedirects(false);
      if (mCacheMode == HTTP_CACHE_DISK && mStoragePath != null) client.cache(new Cache(new File(mStoragePath), mCacheSize));
      return new CronetEngine(client.build(), mUserAgent);
    }
  }
}
