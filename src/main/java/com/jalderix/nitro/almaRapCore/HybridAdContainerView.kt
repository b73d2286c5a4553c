package com.jalderix.nitro.almaRapCore

import android.view.ViewGroup
import android.widget.FrameLayout
import com.facebook.react.uimanager.ThemedReactContext
import com.jalderix.nitro.views.RecyclableView

/** The view an Ad is shown in: it shows the banner of its `ad` prop and passes that ad's events on. */
class HybridAdContainerView(context: ThemedReactContext) : HybridAdContainerViewSpec(), RecyclableView {
  override val view = FrameLayout(context)
  override lateinit var ad: HybridAdSpec
  override var onEvent: ((event: AdContainerEvent) -> Unit)? = null
  private var shownBefore: HybridAd? = null

  /** The props are set: show the ad, now and whenever it changes; the ad shown before no longer reaches this view. */
  override fun afterUpdate() {
    val shown = ad as HybridAd
    if (shownBefore !== shown) shownBefore?.onChange = null
    shownBefore = shown
    shown.onChange = { type ->
      show(shown)
      onEvent?.invoke(AdContainerEvent(type, shown.getSize()))
    }
    show(shown)
  }

  private fun show(ad: HybridAd) {
    val banner = ad.banner ?: return
    if (banner.parent === view) return
    (banner.parent as? ViewGroup)?.removeView(banner)
    view.removeAllViews()
    view.addView(banner)
  }

  override fun prepareForRecycle() {
    if (::ad.isInitialized) (ad as HybridAd).onChange = null
    view.removeAllViews()
  }
}
