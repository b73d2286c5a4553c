/*
 * Sits between a WebView and an optional consumer chrome client so that ad creative script can
 * report its own size through prompt() without a dialog appearing. Resize prompts are parsed,
 * logged and pushed into the owning HybridAd, which is reached through a weak reference, alongside
 * the ad's banner. Every other callback goes to the delegate when one is set, or to the
 * WebChromeClient default otherwise. Because the reference is weak, the ad can be collected while
 * the WebView still holds this client.
 */
package com.jalderix.nitro.almaRapCore

import android.graphics.Bitmap
import android.net.Uri
import android.os.Message
import android.util.Log
import android.view.View
import android.webkit.ConsoleMessage
import android.webkit.GeolocationPermissions
import android.webkit.JsPromptResult
import android.webkit.JsResult
import android.webkit.PermissionRequest
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebStorage
import android.webkit.WebView
import java.lang.ref.WeakReference

/**
 * Internal WebChromeClient wrapper that intercepts __ad_resize__: prompt() calls
 * from the ad creative JS and forwards all others unchanged to the consumer's delegate.
 */
internal class AdResizeChromeClient(
  private val parent: WeakReference<HybridAd>,
  private val delegate: WebChromeClient?,
) : WebChromeClient() {

  /**
   * Returning true tells the WebView the prompt was handled here. For other messages the answer
   * comes from the delegate, and with no delegate it is false, which leaves the prompt to the
   * WebView's default handling.
   */
  override fun onJsPrompt(
    view: WebView,
    url: String?,
    message: String?,
    defaultValue: String?,
    result: JsPromptResult,
  ): Boolean {
    if (message != null && message.startsWith("__ad_resize__:")) {
      // The payload order is height then width: "__ad_resize__:250:300" splits to ["250","300"],
      // giving h = 250.0 and w = 300.0. Any segments after the second are ignored.
      val parts = message.removePrefix("__ad_resize__:").split(":")
      val h = parts.getOrNull(0)?.toDoubleOrNull()
      val w = parts.getOrNull(1)?.toDoubleOrNull()
      // A missing or non-numeric value, as in "__ad_resize__:250", skips the resize entirely, but
      // the prompt is still confirmed below.
      if (h != null && w != null) {
        val newSize = Size(width = w, height = h)
        val ad = parent.get()
        val placementId = ad?.getPlacement()?.id
        // The log truncates toward zero, so 250.7 prints as 250, and it shows null for the
        // placement when the ad is gone. The Size passed on keeps the fractional values.
        Log.i("HybridAd", "Ad: $placementId size event ${w.toInt()}x${h.toInt()}")
        // Nothing is resized once the HybridAd has been released, since the weak reference then
        // yields null.
        parent.get()?.let {
          // A present banner goes through setAdBannerToMatchParentSize before updateAd gets the
          // new size; without a banner only updateAd runs.
          it.banner?.let { banner -> setAdBannerToMatchParentSize(banner) }
          it.updateAd(null, newSize, true)
        }
      }
      // This runs for every resize-prefixed message, parsed or not, so the script's prompt() call
      // returns and such messages never reach the delegate.
      result.confirm("") // Dismiss the JS prompt — prevents any native UI
      return true
    }
    // Forward all other prompts to the consumer's custom delegate
    return delegate?.onJsPrompt(view, url, message, defaultValue, result) ?: false
  }

  /**
   * Each forwarding override below returns the delegate's result when a delegate exists. A Unit or
   * Boolean result is never null, so the super call after ?: runs only when no delegate is set.
   */
  override fun onProgressChanged(view: WebView, newProgress: Int) = delegate?.onProgressChanged(view, newProgress) ?: super.onProgressChanged(view, newProgress)
  override fun onReceivedTitle(view: WebView, title: String?) = delegate?.onReceivedTitle(view, title) ?: super.onReceivedTitle(view, title)
  override fun onReceivedIcon(view: WebView, icon: Bitmap?) = delegate?.onReceivedIcon(view, icon) ?: super.onReceivedIcon(view, icon)
  override fun onReceivedTouchIconUrl(view: WebView, url: String?, precomposed: Boolean) = delegate?.onReceivedTouchIconUrl(view, url, precomposed) ?: super.onReceivedTouchIconUrl(view, url, precomposed)
  override fun onShowCustomView(view: View, callback: CustomViewCallback?) = delegate?.onShowCustomView(view, callback) ?: super.onShowCustomView(view, callback)
  @Deprecated("Deprecated in Java")
  override fun onShowCustomView(view: View, requestedOrientation: Int, callback: CustomViewCallback?) = delegate?.onShowCustomView(view, requestedOrientation, callback) ?: super.onShowCustomView(view, requestedOrientation, callback)
  override fun onHideCustomView() = delegate?.onHideCustomView() ?: super.onHideCustomView()
  override fun onCreateWindow(view: WebView, isDialog: Boolean, isUserGesture: Boolean, resultMsg: Message?) = delegate?.onCreateWindow(view, isDialog, isUserGesture, resultMsg) ?: super.onCreateWindow(view, isDialog, isUserGesture, resultMsg)
  override fun onRequestFocus(view: WebView) = delegate?.onRequestFocus(view) ?: super.onRequestFocus(view)
  override fun onCloseWindow(window: WebView) = delegate?.onCloseWindow(window) ?: super.onCloseWindow(window)
  override fun onJsAlert(view: WebView, url: String?, message: String?, result: JsResult?) = delegate?.onJsAlert(view, url, message, result) ?: super.onJsAlert(view, url, message, result)
  override fun onJsConfirm(view: WebView, url: String?, message: String?, result: JsResult?) = delegate?.onJsConfirm(view, url, message, result) ?: super.onJsConfirm(view, url, message, result)
  override fun onJsBeforeUnload(view: WebView, url: String?, message: String?, result: JsResult?) = delegate?.onJsBeforeUnload(view, url, message, result) ?: super.onJsBeforeUnload(view, url, message, result)
  override fun onGeolocationPermissionsShowPrompt(origin: String?, callback: GeolocationPermissions.Callback?) = delegate?.onGeolocationPermissionsShowPrompt(origin, callback) ?: super.onGeolocationPermissionsShowPrompt(origin, callback)
  override fun onGeolocationPermissionsHidePrompt() = delegate?.onGeolocationPermissionsHidePrompt() ?: super.onGeolocationPermissionsHidePrompt()
  override fun onPermissionRequest(request: PermissionRequest?) = delegate?.onPermissionRequest(request) ?: super.onPermissionRequest(request)
  override fun onPermissionRequestCanceled(request: PermissionRequest?) = delegate?.onPermissionRequestCanceled(request) ?: super.onPermissionRequestCanceled(request)
  override fun onConsoleMessage(consoleMessage: ConsoleMessage?): Boolean = delegate?.onConsoleMessage(consoleMessage) ?: super.onConsoleMessage(consoleMessage)
  @Deprecated("Deprecated in Java")
  override fun onConsoleMessage(message: String?, lineNumber: Int, sourceID: String?) = delegate?.onConsoleMessage(message, lineNumber, sourceID) ?: super.onConsoleMessage(message, lineNumber, sourceID)
  /**
   * For these two getters the fallback also runs when a delegate returns null.
   */
  override fun getDefaultVideoPoster(): Bitmap? = delegate?.defaultVideoPoster ?: super.getDefaultVideoPoster()
  override fun getVideoLoadingProgressView(): View? = delegate?.videoLoadingProgressView ?: super.getVideoLoadingProgressView()
  override fun getVisitedHistory(callback: ValueCallback<Array<String>>?) = delegate?.getVisitedHistory(callback) ?: super.getVisitedHistory(callback)
  override fun onShowFileChooser(webView: WebView, filePathCallback: ValueCallback<Array<Uri>>?, fileChooserParams: FileChooserParams?): Boolean = delegate?.onShowFileChooser(webView, filePathCallback, fileChooserParams) ?: super.onShowFileChooser(webView, filePathCallback, fileChooserParams)
  @Deprecated("Deprecated in Java")
  override fun onExceededDatabaseQuota(url: String?, databaseIdentifier: String?, quota: Long, estimatedDatabaseSize: Long, totalQuota: Long, quotaUpdater: WebStorage.QuotaUpdater?) = delegate?.onExceededDatabaseQuota(url, databaseIdentifier, quota, estimatedDatabaseSize, totalQuota, quotaUpdater) ?: super.onExceededDatabaseQuota(url, databaseIdentifier, quota, estimatedDatabaseSize, totalQuota, quotaUpdater)
  @Deprecated("Deprecated in Java")
  override fun onJsTimeout(): Boolean = delegate?.onJsTimeout() ?: super.onJsTimeout()
}
