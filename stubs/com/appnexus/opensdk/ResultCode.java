// Stand-in for the Xandr (AppNexus) ad SDK (an ad service, not served here): the called members only.
package com.appnexus.opensdk;

/** Why an ad request failed. */
public class ResultCode {
  private final String message;

  ResultCode(String message) { this.message = message; }

  public String getMessage() { return message; }
}
