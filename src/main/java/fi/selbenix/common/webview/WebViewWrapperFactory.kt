/*
 * Builds a WebViewWrapper with nested scrolling off unless requested, then overrides the view's
 * user agent only when a custom one is set.
 */
package fi.selbenix.common.webview

import android.content.Context

object WebViewWrapperFactory {
    @JvmOverloads
    fun webViewWrapper(
        context: Context,
        basePath: String?,
        nestedScroll: Boolean = false,
    ): WebViewWrapper =
        WebViewWrapper(context, basePath, nestedScroll).apply {
            CustomWebViewUserAgentHolder.customWebViewUserAgent()?.also { view.settings.userAgentString = it }
        }
}
