// Stand-in for the Play Billing Library (a billing service): the called members only; it answers unpaid.
package com.android.billingclient.api;

/** The token to report an alternative billing transaction with. */
public class AlternativeBillingOnlyReportingDetails {
  private final String externalTransactionToken;

  AlternativeBillingOnlyReportingDetails(String externalTransactionToken) { this.externalTransactionToken = externalTransactionToken; }

  public String getExternalTransactionToken() { return externalTransactionToken; }
}
