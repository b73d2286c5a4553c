package fi.selbenix.common.urldownload;

import android.util.Base64;

import fi.selbenix.common.Assertions;
import fi.selbenix.common.Log;
import fi.selbenix.common.UiThreadExecutor;
import fi.selbenix.common.interfaces.Cancelable;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executor;

/**
 * One HTTP request whose progress arrives through ProgressListener. Listener events are posted
 * through the callback executor given at construction.
 */
public class URLDownload implements ProgressListener, Cancelable {

  static final int DEFAULT_CALL_TIME_OUT_IN_MS = 20000;
  static final int DEFAULT_CONNECT_TIME_OUT_IN_MS = 10000;
  static final int DEFAULT_READ_TIME_OUT_IN_MS = 10000;
  static final int DEFAULT_MAX_RETRY_COUNT = -1;

  private final URL mURL;
  private URLDownloadQueue mQueue;
  private final File mDestinationFile;
  private long mExpectedContentLength = 0;
  private long mReceivedResponseLength = 0;
  private Map<String, String> mResponseHeaders;
  private String mContentType;
  private int mHttpStatusCode;
  private boolean mCanTryResume;
  private boolean mIsCanceled;
  private Listener mListener;
  private final Executor mCallbackExecutor;
  private RequestMethod mRequestMethod;
  private byte[] mDownloadedBytes;
  private int mReadTimeout = DEFAULT_READ_TIME_OUT_IN_MS;
  private int mMaxRetryCount = DEFAULT_MAX_RETRY_COUNT;
  private int mConnectTimeout = DEFAULT_CONNECT_TIME_OUT_IN_MS;
  private long mLastProgressUpdateTimestamp = 0;
  private long mRangeBeginValue;
  private String mEtag;
  private Map<String, String> mRequestHeaders;
  private byte[] mBytesToUpload;
  private int mCallTimeout = DEFAULT_CALL_TIME_OUT_IN_MS;
  private boolean mDidTimeout;
  private Cancelable mNetworkRequest;
  private ResponseInterceptor mResponseInterceptor;
  private boolean mCheckForFullFileInNextRetry;

  public enum RequestMethod {
    GET,
    POST,
    DELETE,
    PUT;

    public static RequestMethod fromString(String method) throws IllegalArgumentException{
      // Lower-casing with Locale.ROOT keeps matching independent of the device locale. Unknown
      // names throw IllegalArgumentException.
      switch (method.toLowerCase(Locale.ROOT)) {
        case "get": return RequestMethod.GET;
        case "post": return RequestMethod.POST;
        case "put": return RequestMethod.PUT;
        case "delete": return RequestMethod.DELETE;
        default: throw new IllegalArgumentException("Unknown method: " + method);
      }
    }

  }

  public interface ResponseInterceptor {

    /**
     * Called when response headers have been received but before the download is started. Can be
     * used to cancel an unwanted download early before it consumes unnecessary bandwidth.
     * @param status the HTTP status code of the received response
     * @param requestMethod the request method used with the request
     * @param responseHeaders headers received in the response
     * @return true if the download body should be transferred from the server, false if in error
     *   cases should be handled without transferring the extra data.
     */
    boolean shouldDownloadBody(int status, RequestMethod requestMethod, Map<String, String> responseHeaders);

  }

  public static URL getUrlFromString(String URLString) {
    URL url;
    try {
      url = new URL(URLString);
    } catch (MalformedURLException exception) {
      url = null;
      Log.error(exception);
    }
    return url;
  }

  public URLDownload(URL URL) {
    this(URL, null, UiThreadExecutor.INSTANCE);
  }

  public URLDownload(URL URL, File destinationFile) {
    this(URL, destinationFile, UiThreadExecutor.INSTANCE);
  }

  /**
   * Constructor for URLDownload. The executor decides where the listener events are posted
   * (UI thread or worker thread).
   */
  public URLDownload(URL URL, File destinationFile, Executor callbackExecutor) {
    mURL = URL;
    mCallbackExecutor = callbackExecutor;
    mRequestMethod = RequestMethod.GET;
    mCanTryResume = true;
    mDestinationFile = destinationFile;

    // The default accepts only 200 or 206 for GET, 206 being a resumed range. Other methods accept
    // any 2xx. So a GET answered with 204 skips the body, while a POST answered with 204 does not.
    mResponseInterceptor = new ResponseInterceptor() {
      @Override
      public boolean shouldDownloadBody(int status, RequestMethod requestMethod, Map<String, String> responseHeaders) {
        boolean downloadBody;
        switch (requestMethod) {
          case GET:
            downloadBody = status == 200 || status == 206;
            break;
          default:
            downloadBody = status / 100 == 2;
            break;
        }
        return downloadBody;
      }
    };
  }

  public void setCanTryResume(boolean canTryResume) {
    mCanTryResume = canTryResume;
  }

  boolean canTryResume() {
    return mCanTryResume;
  }

  boolean needsCustomClient() {
    return hasCustomTimeout();
  }

  public long getRangeBeginValue() {
    return mRangeBeginValue;
  }

  void setRangeBeginValue(long rangeBeginValue) {
    mRangeBeginValue = rangeBeginValue;
  }

  void setExpectedContentLength(long expectedContentLength) {
    mExpectedContentLength = expectedContentLength;
  }

  public URL getURL() { return mURL; }

  public void setBytesToUpload(byte[] bytesToUpload) { mBytesToUpload = bytesToUpload; }

  public byte[] getBytesToUpload() { return mBytesToUpload; }

  /**
   * Set custom request header. A null value removes the header.
   */
  public void setRequestHeader(String headerName, String value) {
    // The map is created on first use, so getRequestHeaders returns null until a header has been
    // set. Keys here are matched by exact case.
    if (mRequestHeaders == null) {
      mRequestHeaders = new HashMap<>();
    }
    if (value != null) {
      mRequestHeaders.put(headerName, value);
    } else {
      mRequestHeaders.remove(headerName);
    }
  }

  public String getRequestHeader(String headerName) {
    if(mRequestHeaders != null) {
      return mRequestHeaders.get(headerName);
    }
    return null;
  }

  public ResponseInterceptor getResponseInterceptor() {
    return mResponseInterceptor;
  }

  /**
   * Set response interceptor which decides whether to download response body based on the received
   * response headers or not. Default download interceptor is based on response status codes.
   */
  public void setResponseInterceptor(ResponseInterceptor responseinterceptor) {
    this.mResponseInterceptor = responseinterceptor;
  }

  int getMaxRetryCount() {
    return mMaxRetryCount;
  }

  /**
   * Set max retry count
   */
  public void setMaxRetryCount(int maxRetryCount) {
    this.mMaxRetryCount = maxRetryCount;
  }

  int getReadTimeout() {
    return mReadTimeout;
  }

  /**
   * Set read timeout in milliseconds.
   */
  public void setReadTimeout(int readTimeout) {
    this.mReadTimeout = readTimeout;
  }

  int getConnectTimeout() {
    return mConnectTimeout;
  }

  /**
   * Set connect timeout in milliseconds.
   */
  public void setConnectTimeout(int connectTimeout) {
    this.mConnectTimeout = connectTimeout;
  }

  int getCallTimeout() {
    return mCallTimeout;
  }

  /**
   * Set call timeout in milliseconds.
   * Default value is 20000ms.
   */
  public void setCallTimeout(int callTimeout) {
    this.mCallTimeout = callTimeout;
  }

  boolean checkForFullFileInNextRetry() {
    return mCheckForFullFileInNextRetry;
  }

  void setCheckForFullFileInNextRetry(boolean checkForFullFileInNextRetry) {
    this.mCheckForFullFileInNextRetry = checkForFullFileInNextRetry;
  }

  private long getExpectedContentLength() {
    return mExpectedContentLength;
  }

  /**
   * Returns the expected length of the whole resource, including the part skipped by a range
   * request, or -1 if the length is unknown.
   */
  public long getExpectedTotalContentLength() {
    long expectedContentLength = getExpectedContentLength();
    if (expectedContentLength < 0) {
      return -1;
    }

    // Example: with a range starting at 200, a Content-Length of 800 and status 206, this returns
    // 1000. A negative stored length means unknown and is returned as -1 before the range is
    // added.
    if (getHttpStatusCode() == 206) {
      // For range requests the expected content length is the "Content-Length" of the range only
      // (e.g. "Range: bytes=200-999" would give "Content-Length: 800").
      // For our needs we want the value that includes the range section, so to give the complete
      // content length, and not just the remaining what is being downloaded.
      return expectedContentLength + mRangeBeginValue;
    } else {
      return expectedContentLength;
    }
  }

  void setQueue(URLDownloadQueue queue) {
    mQueue = queue;
  }

  public void setRequestMethod(RequestMethod requestMethod) { this.mRequestMethod = requestMethod; }

  RequestMethod getRequestMethod() { return this.mRequestMethod; }

  public void setListener(Listener listener) {
    mListener = listener;
  }

  public File getDestinationFile() {
    return mDestinationFile;
  }

  public synchronized boolean isCanceled() {
    return mIsCanceled;
  }

  public synchronized void cancel() {
    if(isCanceled() == true) {
      return;
    }
    // The flag is set before the network request and the queue are cancelled. Any event already
    // posted to the callback executor then sees it and is dropped. A second call returns at once.
    mIsCanceled = true;
    if(mNetworkRequest != null) {
      mNetworkRequest.cancel();
    }
    if (mQueue != null) {
      mQueue.cancelDownload(this);
    }
  }

  public long getReceivedTotalLength() {
    // Example: 300 bytes received of a 206 response whose range began at 200 gives 500. For any
    // other status the range start is ignored.
    if (getHttpStatusCode() == 206) {
      // See the comment in "getExpectedTotalContentLength".
      return mReceivedResponseLength + mRangeBeginValue;
    } else {
      return mReceivedResponseLength;
    }
  }

  /**
   * Zeroes only the received count. The range start and expected length are kept for the resumed
   * attempt.
   */
  public void resetResponseLengthForResume() {
    mReceivedResponseLength = 0;
  }

  public long getReceivedResponseLength() {
    return mReceivedResponseLength;
  }

  /**
   * Throws IllegalStateException when a destination file is set. With no body, it returns an empty
   * string.
   */
  public String getResponseAsUTF8String() {
    byte[] responseData = getDownloadedBytes();
    return new String(responseData, Charset.forName("UTF-8"));
  }

  void setHttpStatusCode(int httpStatusCode) {
    mHttpStatusCode = httpStatusCode;
  }

  public int getHttpStatusCode() {
    return mHttpStatusCode;
  }

  void setDownloadedBytes(byte[] bytes) {
    mDownloadedBytes = bytes;
  }

  /**
   * Only in-memory downloads keep bytes; a set destination file makes this throw. Before any body
   * arrives, an empty array is returned instead of null.
   */
  public byte[] getDownloadedBytes() {
    if (mDestinationFile != null) {
      throw new IllegalStateException("Downloaded bytes shouldn't be accessed when destination file has been set.");
    }

    if (mDownloadedBytes != null) {
      return mDownloadedBytes;
    } else {
      return new byte[0];
    }
  }

  /**
   * Clears only per-attempt state, including the canceled flag, so the same object can be run
   * again. URL, method, headers, upload bytes, timeouts, listener, interceptor and the resume
   * setting are kept.
   */
  void reset() {
    mReceivedResponseLength = 0;
    mHttpStatusCode = 0;
    mIsCanceled = false;
    mDownloadedBytes = null;
    mLastProgressUpdateTimestamp = 0;
    mExpectedContentLength = 0;
    mRangeBeginValue = 0;
    mResponseHeaders = null;
    mDidTimeout = false;
    mEtag = null;
    mNetworkRequest = null;
    mCheckForFullFileInNextRetry = false;
  }

  void setEtag(String etag) {
    mEtag = etag;
  }

  public String getEtag() {
    return mEtag;
  }

  Cancelable getNetworkRequest() {
    return mNetworkRequest;
  }

  void setNetworkRequest(Cancelable networkRequest) {
    mNetworkRequest = networkRequest;
  }

  @Override
  public String toString() {
    return "URLDownload@" + Integer.toHexString(super.hashCode()) + "{mURL=" + mURL + "}";
  }

  // ------------------------------------------------------------------------------------------
  // ProgressListener
  // ------------------------------------------------------------------------------------------

  @Override
  public void onProgressUpdate(long currentReceivedByteCount, long expectedTotalByteCount) {
    // Counts are stored on every call, but the listener is notified at most once per 100 ms. The
    // first update always notifies because the timestamp starts at 0. A final update that lands
    // inside the window is stored but not announced.
    mReceivedResponseLength = currentReceivedByteCount;
    mExpectedContentLength = expectedTotalByteCount;
    long currentTime = System.currentTimeMillis();
    if (currentTime - mLastProgressUpdateTimestamp > 100) {
      notifyListenerOnDownloadProgress();
      mLastProgressUpdateTimestamp = currentTime;
    }
  }

  void setDidTimeout(boolean didTimeout) {
    mDidTimeout = didTimeout;
  }

  boolean didTimeout() {
    return mDidTimeout;
  }

  boolean hasCustomTimeout() {
    // Only differences from the defaults count. Setting a timeout explicitly to its default value
    // is not custom, so no custom client is requested.
    return mConnectTimeout != DEFAULT_CONNECT_TIME_OUT_IN_MS
            || mReadTimeout != DEFAULT_READ_TIME_OUT_IN_MS
            || mCallTimeout != DEFAULT_CALL_TIME_OUT_IN_MS;
  }

  // ------------------------------------------------------------------------------------------
  // Listener
  // ------------------------------------------------------------------------------------------

  public static abstract class Listener {

    /**
     * Called when the download has finished. The "success" parameter tells whether the download
     * succeeded; on failure the exception may describe the cause.
     */
    public void onCompletion(URLDownload download, boolean success, Exception exception) {}

    public void onReceivedResponse(URLDownload download) {}

    public void onDownloadProgress(URLDownload download) {}

    public void onStart(URLDownload download) {}
  }

  void notifyListenerOnDownloadComplete(final boolean success, final Exception exception) {
    Log.verbose("notifyListenerOnDownloadComplete, success: %s", success);

    // Runs on the callback executor, not the calling thread. The cancel check happens when the
    // task runs, so a cancel made before then suppresses onCompletion. The listener must be set
    // before the download starts.
    mCallbackExecutor.execute(new Runnable() {
      @Override
      public void run() {
        if (isCanceled() == true) {
          Log.warn("download already canceled, event ignored");
          return;
        }
        Assertions.assertTrue(mListener != null);
        mListener.onCompletion(URLDownload.this, success, exception);
      }
    });
  }

  void notifyListenerOnReceivedResponse() {
    mCallbackExecutor.execute(new Runnable() {
      @Override
      public void run() {
        if (isCanceled() == true) {
          return;
        }
        Assertions.assertTrue(mListener != null);
        mListener.onReceivedResponse(URLDownload.this);
      }
    });
  }

  void notifyListenerOnDownloadProgress() {
    mCallbackExecutor.execute(new Runnable() {
      @Override
      public void run() {
        if (isCanceled() == true) {
          Log.warn("download canceled, event ignored");
          return;
        }
        Assertions.assertTrue(mListener != null);
        mListener.onDownloadProgress(URLDownload.this);
      }
    });
  }

  void notifyListenerOnStart() {
    mCallbackExecutor.execute(new Runnable() {
      @Override
      public void run() {
        if (isCanceled()) {
          return;
        }
        Assertions.assertTrue(mListener != null);
        mListener.onStart(URLDownload.this);
      }
    });
  }

  String requestMethodString() {
    // These upper-case names are the HTTP method tokens used for the request.
    switch (mRequestMethod) {
      case GET:
        return "GET";
      case POST:
        return "POST";
      case PUT:
        return "PUT";
      case DELETE:
        return "DELETE";
      default:
        throw new IllegalStateException("Unsupported request method " + mRequestMethod);
    }
  }

  String getContentType() {
    return mContentType;
  }

  /**
   * Set Content type.
   */
  public void setContentType(String contentType) {
    this.mContentType = contentType;
  }

  /**
   * Set basic access authentication to request header as standard header "Authorization".
   * @param username authentication username
   * @param password authentication password
   */
  public void setBasicAuthentication(String username, String password) {
    setBasicAuthentication(username, password, Charset.forName("UTF-8"));
  }

  public void setBasicAuthentication(String username, String password, Charset charset) {

    // The request is left unchanged only when both values are null.
    if (username == null && password == null) {
      Log.warn("Username or password is nil");
      return;
    }

    // The header is "Basic " plus Base64 of "username:password" in the given charset. For example,
    // "a" and "b" give "a:b", encoded as "YTpi". This replaces any earlier Authorization header,
    // including a bearer token.
    setRequestHeader("Authorization", "Basic " + Base64.encodeToString((username + ":" + password).getBytes(charset), Base64.NO_WRAP));
  }

  /**
   * Set Bearer token authentication to request header as standard header "Authorization".
   * @param token bearer token
   */
  public void setBearerToken(String token) {
    // Shares the "Authorization" key with basic authentication, so whichever is set last wins.
    setRequestHeader("Authorization", "Bearer " + token);
  }

  Map<String, String> getRequestHeaders() {
    return mRequestHeaders;
  }

  void setResponseHeaders(Map<String, String> responseHeaders) {
    mResponseHeaders = responseHeaders;
  }

  public Map<String, String> getResponseHeaders() {
    return mResponseHeaders;
  }

  /**
   * Returns response header with given name case-insensitively
   * @param key the name of the header
   * @return First header with given name.
   */
  public String getResponseHeader(String key) {
    if (mResponseHeaders == null) {
      return null;
    }
    // Names are compared lower-cased in Locale.US, and null names are skipped. If several names
    // differ only by case, the one returned depends on the map's iteration order.
    for (Map.Entry<String, String> entry : mResponseHeaders.entrySet()) {
      String responseHeaderName = entry.getKey();
      if(responseHeaderName != null && responseHeaderName.toLowerCase(Locale.US).equals(key.toLowerCase(Locale.US))) {
        return entry.getValue();
      }
    }
    return null;
  }

  private long getNumBytesToSend() {
    if (mBytesToUpload != null) {
      return mBytesToUpload.length;
    }
    return 0;
  }
}
