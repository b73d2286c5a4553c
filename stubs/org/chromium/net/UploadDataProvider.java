// Stand-in for Cronet (org.chromium.net, not served here): a small working replacement that hands the requests to OkHttp.
package org.chromium.net;

/** The body of a request (here always bytes in memory). */
public class UploadDataProvider {
  final byte[] mData;

  UploadDataProvider(byte[] data) {
    mData = data;
  }
}
