// Stand-in for Cronet (org.chromium.net, not served here): a small working replacement that hands the requests to OkHttp.
package org.chromium.net;

import java.util.List;
import java.util.Map;

public class UrlResponseInfo {
  private final int mHttpStatusCode;
  private final String mHttpStatusText;
  private final Map<String, List<String>> mAllHeaders;

  UrlResponseInfo(int httpStatusCode, String httpStatusText, Map<String, List<String>> allHeaders) {
    mHttpStatusCode = httpStatusCode;
    mHttpStatusText = httpStatusText;
    mAllHeaders = allHeaders;
  }

  public int getHttpStatusCode() { return mHttpStatusCode; }

  public String getHttpStatusText() { return mHttpStatusText; }

  /** Header names as the server sent them, each with its values in order. */
  public Map<String, List<String>> getAllHeaders() { return mAllHeaders; }
}
