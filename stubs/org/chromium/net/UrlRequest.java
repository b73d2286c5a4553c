// Stand-in for Cronet (org.chromium.net, not served here): a small working replacement that hands the requests to OkHttp.
package org.chromium.net;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.concurrent.Executor;
import okhttp3.Call;
import okhttp3.Headers;
import okhttp3.HttpUrl;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.internal.http.HttpMethod;
import okio.BufferedSource;

/**
 * One request, in Cronet's callback flow: start, then onRedirectReceived (the caller follows or cancels) or
 * onResponseStarted; each read fills the caller's buffer and answers onReadCompleted, the end of the body
 * onSucceeded. Errors answer onFailed, cancel onCanceled; after either nothing else is called. Callbacks run on
 * the given executor, network I/O on OkHttp's threads.
 */
public class UrlRequest {
  private final CronetEngine mEngine;
  private final Callback mCallback;
  private final Executor mExecutor;
  private final String mMethod;
  private final Headers mHeaders;
  private final byte[] mBody;
  private String mUrl;
  private volatile Call mCall;
  private volatile Response mResponse;
  private UrlResponseInfo mInfo;
  private volatile String mRedirect;
  private boolean mFinished;

  UrlRequest(Builder b) {
    mEngine = b.mEngine;
    mCallback = b.mCallback;
    mExecutor = b.mExecutor;
    mMethod = b.mMethod;
    mHeaders = b.mHeaders.build();
    mBody = b.mUpload == null ? null : b.mUpload.mData;
    mUrl = b.mUrl;
  }

  public void start() {
    Request.Builder request = new Request.Builder().url(mUrl).headers(mHeaders);
    if (mEngine.mUserAgent != null && mHeaders.get("User-Agent") == null) request.header("User-Agent", mEngine.mUserAgent);
    byte[] body = mBody == null && HttpMethod.requiresRequestBody(mMethod) ? new byte[0] : mBody;
    request.method(mMethod, body == null ? null : RequestBody.create(body, null));
    mCall = mEngine.mClient.newCall(request.build());
    mCall.enqueue(new okhttp3.Callback() {
      @Override public void onFailure(Call call, IOException e) {
        fail(e);
      }

      @Override public void onResponse(Call call, Response response) {
        mResponse = response;
        mInfo = new UrlResponseInfo(response.code(), response.message(), response.headers().toMultimap());
        String location = response.isRedirect() ? response.header("Location") : null;
        HttpUrl next = location == null ? null : call.request().url().resolve(location);
        if (next != null) {
          mRedirect = next.toString();
          response.close();
          post(() -> mCallback.onRedirectReceived(UrlRequest.this, mInfo, mRedirect));
        } else {
          post(() -> mCallback.onResponseStarted(UrlRequest.this, mInfo));
        }
      }
    });
  }

  /** Requests the redirect's target (after onRedirectReceived). */
  public void followRedirect() {
    mUrl = mRedirect;
    mResponse = null;
    start();
  }

  /** Reads the next part of the body into buffer (at its position). */
  public void read(ByteBuffer buffer) {
    mEngine.mClient.dispatcher().executorService().execute(() -> {
      try {
        BufferedSource source = mResponse.body().source();
        int count = source.read(buffer);
        if (count < 0) {
          mResponse.close();
          finish(() -> mCallback.onSucceeded(UrlRequest.this, mInfo));
        } else {
          post(() -> mCallback.onReadCompleted(UrlRequest.this, mInfo, buffer));
        }
      } catch (IOException | RuntimeException e) {
        fail(e);
      }
    });
  }

  public void cancel() {
    Call call = mCall;
    if (call != null) call.cancel();
    Response response = mResponse;
    try {
      if (response != null) response.close();
    } catch (RuntimeException e) {
      // a read on the client's thread was cut off by the cancel above; that read ends the body
    }
    finish(() -> mCallback.onCanceled(UrlRequest.this, mInfo));
  }

  public synchronized boolean isDone() {
    return mFinished;
  }

  private void fail(Throwable e) {
    if (mResponse != null) mResponse.close();
    finish(() -> mCallback.onFailed(UrlRequest.this, mInfo, NetworkException.from(e)));
  }

  /** The first end (success, failure or cancel) is told; later ones are dropped. */
  private void finish(Runnable last) {
    synchronized (this) {
      if (mFinished) return;
      mFinished = true;
    }
    mExecutor.execute(last);
  }

  /** A callback that throws fails the request, as in Cronet. */
  private void post(Event event) {
    mExecutor.execute(() -> {
      try {
        if (!isDone()) event.run();
      } catch (Exception e) {
        fail(e);
      }
    });
  }

  private interface Event {
    void run() throws Exception;
  }

  public abstract static class Callback {
    public abstract void onRedirectReceived(UrlRequest request, UrlResponseInfo info, String newLocationUrl) throws Exception;

    public abstract void onResponseStarted(UrlRequest request, UrlResponseInfo info) throws Exception;

    public abstract void onReadCompleted(UrlRequest request, UrlResponseInfo info, ByteBuffer byteBuffer) throws Exception;

    public abstract void onSucceeded(UrlRequest request, UrlResponseInfo info);

    public abstract void onFailed(UrlRequest request, UrlResponseInfo info, CronetException error);

    public void onCanceled(UrlRequest request, UrlResponseInfo info) {}
  }

  public static class Builder {
    final CronetEngine mEngine;
    final String mUrl;
    final Callback mCallback;
    final Executor mExecutor;
    String mMethod = "GET";
    final Headers.Builder mHeaders = new Headers.Builder();
    UploadDataProvider mUpload;

    Builder(CronetEngine engine, String url, Callback callback, Executor executor) {
      mEngine = engine;
      mUrl = url;
      mCallback = callback;
      mExecutor = executor;
    }

    public Builder setHttpMethod(String method) { mMethod = method; return this; }

    public Builder addHeader(String header, String value) { mHeaders.add(header, value); return this; }

    public Builder setUploadDataProvider(UploadDataProvider provider, Executor executor) { mUpload = provider; return this; }

    public UrlRequest build() { return new UrlRequest(this); }
  }
}
