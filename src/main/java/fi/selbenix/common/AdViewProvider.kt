/*
 * Contract for objects that hold consent strings and a context, take ad data, and build an
 * AdViewContainer for a given available size.
 */
package fi.selbenix.common

import android.content.Context

interface AdViewProvider {
  val id: String

  var usPrivacyConsentString: String?

  var iabConsentString: String?

  var context: Context

  fun setAdData(adData: Map<*, *>)

  fun createAdView(
    adData: String,
    availableWidth: Int,
    availableHeight: Int,
    options: AdViewProviderOptions,
  ): AdViewContainer
}
