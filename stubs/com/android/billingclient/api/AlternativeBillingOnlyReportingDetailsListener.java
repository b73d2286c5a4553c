// Stand-in for the Play Billing Library (a billing service): the called members only; it answers unpaid.
package com.android.billingclient.api;

public interface AlternativeBillingOnlyReportingDetailsListener {
  void onAlternativeBillingOnlyTokenResponse(BillingResult result, AlternativeBillingOnlyReportingDetails details);
}
