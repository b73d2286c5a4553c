// Stand-in for Cronet (org.chromium.net, not served here): a small working replacement that hands the requests to OkHttp.
package org.chromium.net;

import java.io.InterruptedIOException;
import java.net.ConnectException;
import java.net.NoRouteToHostException;
import java.net.SocketException;
import java.net.UnknownHostException;

/** A request that failed below HTTP; the error code is taken from the I/O error OkHttp gave. */
public class NetworkException extends CronetException {
  public static final int ERROR_HOSTNAME_NOT_RESOLVED = 1;
  public static final int ERROR_INTERNET_DISCONNECTED = 2;
  public static final int ERROR_TIMED_OUT = 4;
  public static final int ERROR_CONNECTION_CLOSED = 5;
  public static final int ERROR_CONNECTION_REFUSED = 7;
  public static final int ERROR_CONNECTION_RESET = 8;
  public static final int ERROR_ADDRESS_UNREACHABLE = 9;
  public static final int ERROR_OTHER = 11;

  private final int mErrorCode;

  public NetworkException(String message, Throwable cause, int errorCode) {
    super(message, cause);
    mErrorCode = errorCode;
  }

  static NetworkException from(Throwable e) {
    int code = e instanceof UnknownHostException ? ERROR_HOSTNAME_NOT_RESOLVED
        : e instanceof ConnectException ? ERROR_CONNECTION_REFUSED
        : e instanceof NoRouteToHostException ? ERROR_ADDRESS_UNREACHABLE
        : e instanceof InterruptedIOException ? ERROR_TIMED_OUT
        : e instanceof SocketException ? ERROR_CONNECTION_RESET
        : e instanceof java.io.EOFException ? ERROR_CONNECTION_CLOSED : ERROR_OTHER;
    return new NetworkException(String.valueOf(e), e, code);
  }

  public int getErrorCode() {
    return mErrorCode;
  }

  /** As Cronet: a reset or closed connection may be retried at once. */
  public boolean immediatelyRetryable() {
    return mErrorCode == ERROR_CONNECTION_RESET || mErrorCode == ERROR_CONNECTION_CLOSED;
  }
}
