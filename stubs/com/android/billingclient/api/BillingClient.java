// Stand-in for the Play Billing Library (a billing service): the called members only; it answers unpaid.
package com.android.billingclient.api;

import android.content.Context;

/** A connection to the billing service. Nothing has been paid, so no alternative billing token is given. */
public class BillingClient {
  public @interface BillingResponseCode {
    int OK = 0;
    int ITEM_NOT_OWNED = 8;
  }

  public static Builder newBuilder(Context context) { return new Builder(); }

  public static final class Builder {
    public Builder enableAlternativeBillingOnly() { return this; }

    public BillingClient build() { return new BillingClient(); }
  }

  public void startConnection(BillingClientStateListener listener) {
    listener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK, ""));
  }

  public void endConnection() {}

  public void createAlternativeBillingOnlyReportingDetailsAsync(AlternativeBillingOnlyReportingDetailsListener listener) {
    listener.onAlternativeBillingOnlyTokenResponse(new BillingResult(BillingResponseCode.ITEM_NOT_OWNED, "Nothing has been paid"), null);
  }
}
