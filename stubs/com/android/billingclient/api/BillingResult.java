// Stand-in for the Play Billing Library (a billing service): the called members only; it answers unpaid.
package com.android.billingclient.api;

/** The billing service's answer: a response code and a message. */
public class BillingResult {
  private final int responseCode;
  private final String debugMessage;

  BillingResult(int responseCode, String debugMessage) {
    this.responseCode = responseCode;
    this.debugMessage = debugMessage;
  }

  public int getResponseCode() { return responseCode; }
  public String getDebugMessage() { return debugMessage; }
}
