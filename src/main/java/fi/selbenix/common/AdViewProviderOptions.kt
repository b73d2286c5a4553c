/*
 * Extra settings for createAdView; contentUrl may be null.
 */
package fi.selbenix.common

data class AdViewProviderOptions(
  val contentUrl: String?,
)
