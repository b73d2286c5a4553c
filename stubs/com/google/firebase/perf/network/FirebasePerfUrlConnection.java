// Stand-in for Firebase Performance Monitoring (a measuring service, not served here): hands back what it is given.
package com.google.firebase.perf.network;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

public class FirebasePerfUrlConnection {
  /** Returns the connection unchanged (the real one wraps it to time the request). */
  public static Object instrument(Object connection) { return connection; }

  public static InputStream openStream(URL url) throws IOException { return url.openStream(); }
}
