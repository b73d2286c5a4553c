// Stand-in for the Play Billing Library (a billing service): the called members only; it answers unpaid.
package com.android.billingclient.api;

import android.content.Context;

/** A connection to the billing service. Nothing has been paid, so no alternative billing token is given. */
public class BillingClient {
  public @interface BillingResponseCode {
    int SERVICE_DISCONNECTED = -1;
    int OK = 0;
    int ITEM_NOT_OWNED = 8;
  }

  private boolean connected;

  public static Builder newBuilder(Context context) { return new Builder(); }

  public static final class Builder {
    public Builder enableAlternativeBillingOnly() { return this; }

    public BillingClient build() { return new BillingClient(); }
  }

  public void startConnection(BillingClientStateListener listener) {
    connected = true;
    listener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK, ""));
  }

  public void endConnection() { connected = false; }

  public void createAlternativeBillingOnlyReportingDetailsAsync(AlternativeBillingOnlyReportingDetailsListener listener) {
    listener.onAlternativeBillingOnlyTokenResponse(connected
        ? new BillingResult(BillingResponseCode.ITEM_NOT_OWNED, "Nothing has been paid")
        : new BillingResult(BillingResponseCode.SERVICE_DISCONNECTED, "Not connected"), null);
  }
}
