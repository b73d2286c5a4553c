package fi.selbenix.common.webview

/** A user agent the app wants the SDK's web views to send instead of the default one. */
object CustomWebViewUserAgentHolder {
    @Volatile
    var userAgent: String? = null

    fun customWebViewUserAgent(): String? = userAgent
}
