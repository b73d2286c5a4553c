/*
 * Gets a token for reporting a purchase made through alternative billing. Each call builds its own
 * BillingClient in alternative-billing-only mode and connects it. Once connected, the client asks
 * for reporting details. The promise always resolves with a TokenResponse and never rejects, so
 * failures arrive in its error field.
 */
package com.jalderix.nitro.almaRapCore

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingResult
import com.jalderix.nitro.NitroModules
import com.jalderix.nitro.core.Promise

/** The token for reporting a purchase made through alternative billing, from the billing service. */
class HybridAlternativeBilling : HybridAlternativeBillingSpec() {
  override fun getToken(): Promise<TokenResponse> {
    val promise = Promise<TokenResponse>()
    // Without an application context no client is built, and the promise resolves at once with an
    // error.
    val context = NitroModules.applicationContext ?: return promise.also { it.resolve(TokenResponse(null, "no application context")) }
    val client = BillingClient.newBuilder(context).enableAlternativeBillingOnly().build()
    client.startConnection(object : BillingClientStateListener {
      override fun onBillingSetupFinished(result: BillingResult) {
        // A failed setup resolves with the service's debug message and closes the client, so no
        // details request is made.
        if (result.responseCode != BillingClient.BillingResponseCode.OK) {
          promise.resolve(TokenResponse(null, result.debugMessage))
          client.endConnection()
          return
        }
        client.createAlternativeBillingOnlyReportingDetailsAsync { answer, details ->
          val ok = answer.responseCode == BillingClient.BillingResponseCode.OK
          // The token is taken whenever details exist, and the error is set only when the answer
          // is not OK.
          promise.resolve(TokenResponse(details?.externalTransactionToken, if (ok) null else answer.debugMessage))
          client.endConnection()
        }
      }

      // A dropped connection resolves with a fixed error message.
      override fun onBillingServiceDisconnected() {
        promise.resolve(TokenResponse(null, "billing service disconnected"))
      }
    })
    return promise
  }
}
