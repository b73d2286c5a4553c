// Stand-in for Cronet (org.chromium.net, not served here): a small working replacement that hands the requests to OkHttp.
package org.chromium.net;

public final class UploadDataProviders {
  private UploadDataProviders() {}

  public static UploadDataProvider create(byte[] data) {
    return new UploadDataProvider(data);
  }
}
