// Stand-in for Cronet (org.chromium.net, not served here): a small working replacement that hands the requests to OkHttp.
package org.chromium.net;

import java.io.IOException;

public abstract class CronetException extends IOException {
  protected CronetException(String message, Throwable cause) {
    super(message, cause);
  }
}
