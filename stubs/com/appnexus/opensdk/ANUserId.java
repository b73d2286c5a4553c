// Stand-in for the Xandr (AppNexus) ad SDK (an ad service, not served here): the called members only.
package com.appnexus.opensdk;

/** A publisher-provided user id and the source that issued it. */
public class ANUserId {
  private final String source, userId;

  public ANUserId(String source, String userId) {
    this.source = source;
    this.userId = userId;
  }

  public String getSource() { return source; }
  public String getUserId() { return userId; }
}
