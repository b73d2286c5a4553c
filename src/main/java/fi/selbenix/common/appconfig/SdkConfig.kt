package fi.selbenix.common.appconfig

/** A part of the SDK's app config (ads, editions, books). */
interface SdkConfig {
    val adsIdentifier: String?
}
