package com.jalderix.nitro.almaRapCore

import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import com.appnexus.opensdk.AdListener
import com.appnexus.opensdk.AdSize
import com.appnexus.opensdk.AdView
import com.appnexus.opensdk.BannerAdView
import com.appnexus.opensdk.ResultCode
import com.appnexus.opensdk.SDKSettings
import com.jalderix.nitro.NitroModules
import com.jalderix.nitro.core.Promise
import java.lang.ref.WeakReference

/** Lets the banner fill the view it is in, so that it follows the size the container is given. */
fun setAdBannerToMatchParentSize(banner: View) {
  banner.layoutParams = (banner.layoutParams ?: ViewGroup.LayoutParams(0, 0)).apply {
    width = ViewGroup.LayoutParams.MATCH_PARENT
    height = ViewGroup.LayoutParams.MATCH_PARENT
  }
}

private fun View.findWebView(): WebView? =
  this as? WebView ?: (this as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { group.getChildAt(it).findWebView() } }

/**
 * An ad for one placement, made by an AdGroup. JavaScript loads it and reads its status, size and response
 * info; an AdContainerView shows its banner. Events go to AdLoader's handler and to the container.
 */
class HybridAd(private val placement: AdPlacement) : HybridAdSpec() {
  var banner: BannerAdView? = null
    private set
  private var status = AdStatus.IDLE
  private var size: Size? = null
  private var adInfo: AdResponseInfo? = null
  private var errorMessage = ""

  /** The container showing this ad hears its events here. */
  var onChange: ((type: String) -> Unit)? = null

  override fun getAdInfo() = adInfo
  override fun getErrorMessage() = errorMessage
  override fun getPlacement() = placement
  override fun getSize() = size
  override fun getStatus() = status

  /** Requests an ad for the placement; resolves when it is loaded or has failed (then status and errorMessage tell). */
  override fun load(): Promise<Unit> {
    val promise = Promise<Unit>()
    Handler(Looper.getMainLooper()).post {
      val context = NitroModules.applicationContext ?: run {
        fail("no application context")
        promise.resolve(Unit)
        return@post
      }
      status = AdStatus.LOADING
      SDKSettings.setLocation(HybridAdLoader.location)
      val view = banner ?: BannerAdView(context).also { banner = it }
      view.setPlacementID(placement.id)
      view.setAdSizes(ArrayList(placement.allowedSizes.map { AdSize(it.width.toInt(), it.height.toInt()) }))
      view.setAllowNativeDemand(placement.allowNative)
      view.setAllowVideoDemand(placement.allowVideo)
      view.setAutoRefreshInterval(placement.autoRefreshInterval.toInt())
      placement.keywords.forEach { view.addCustomKeywords(it.key, it.value) }
      placement.forceCreativeId?.toIntOrNull()?.let { view.setForceCreativeId(it) }
      view.setAdListener(object : AdListener {
        override fun onAdLoaded(adView: AdView) {
          // The creative's prompt("__ad_resize__:h:w") resizes the ad.
          adView.findWebView()?.let { it.webChromeClient = AdResizeChromeClient(WeakReference(this@HybridAd), it.webChromeClient) }
          status = AdStatus.LOADED
          val info = view.adResponseInfo
          updateAd(AdResponseInfo(info.creativeId, info.auctionId), Size(view.creativeWidth.toDouble(), view.creativeHeight.toDouble()), false)
          emit("loaded")
          promise.resolve(Unit)
        }

        override fun onAdRequestFailed(adView: AdView, resultCode: ResultCode) {
          fail(resultCode.message)
          promise.resolve(Unit)
        }
      })
      view.loadAd()
    }
    return promise
  }

  /** Takes the ad's new response info and size, where given; with [notify], a "resized" event tells of it. */
  fun updateAd(info: AdResponseInfo?, newSize: Size?, notify: Boolean) {
    info?.let { adInfo = it }
    newSize?.let { size = it }
    if (notify) emit("resized")
  }

  private fun fail(message: String) {
    status = AdStatus.ERROR
    errorMessage = message
    emit("failed")
  }

  private fun emit(type: String) {
    if (HybridAdLoader.debugMode) Log.d("HybridAd", "Ad: ${placement.id} $type, size=$size, info=$adInfo, error=$errorMessage")
    HybridAdLoader.onEvent?.invoke(AdEvent(type, placement.id, size))
    onChange?.invoke(type)
  }
}
