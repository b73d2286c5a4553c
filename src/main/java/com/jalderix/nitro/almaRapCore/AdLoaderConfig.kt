package com.jalderix.nitro.almaRapCore

/*
 * What nitrogen generates from the TypeScript specs of AdLoader, AdvertisingId and AlternativeBilling: the structs
 * and enums they pass.
 */

/** AdLoader's settings; a null field leaves the current setting as it is. */
data class AdLoaderConfig(
  val location: AdLocation? = null,
  val debugMode: Boolean? = null,
  val auctionTimeout: Double? = null,
  val dsaParams: DsaParams? = null,
  val onEvent: Func_void_AdEvent? = null,
)

/** The user's location for ad targeting; without both coordinates it clears the location. */
data class AdLocation(
  val latitude: Double?,
  val longitude: Double?,
  val accuracy: Precision?,
  val countryCode: String?,
  val zipCode: String?,
)

/** How finely the location is sent: [value] is the number of decimal digits kept of the coordinates. */
enum class Precision(val value: Int) { FULL(5), HIGH(4), MEDIUM(3), LOW(2) }

/** Digital Services Act parameters: whether DSA info is required, the publisher's domain and its params. */
data class DsaParams(val enabled: Boolean?, val consents: Array<Double>?, val domain: String?)

data class AdConsents(
  val tcString: String,
  val purposeConsents: String,
  val hasLocationPermission: Boolean,
  val hasAdvertisingIdConsent: Boolean,
)

/** A publisher-provided id (PPID) and whose it is. */
data class UserId(val type: IdType, val id: String)

enum class IdType { DEVICE_SELTEMEX_FI, USER_SELTEMEX_FI }

/** The device's advertising id and whether it may be used. */
data class IdResult(val id: String, val status: IdStatus)

enum class IdStatus { UNKNOWN, DENIED, AUTHORIZED }

/** AlternativeBilling's answer: the token to report a transaction with, or why there is none. */
data class TokenResponse(val token: String?, val error: String?)
