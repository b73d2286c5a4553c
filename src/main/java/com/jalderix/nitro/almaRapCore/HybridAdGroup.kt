package com.jalderix.nitro.almaRapCore

import com.jalderix.nitro.core.Promise

/** The ads of a page: one Ad per placement, fetched together; each ad's outcome is reported as an event. */
class HybridAdGroup : HybridAdGroupSpec() {
  override var ads: Array<HybridAdSpec> = emptyArray()
    private set
  override var onEvent: ((event: AdGroupEvent) -> Unit)? = null

  override fun setPlacements(placements: Array<AdPlacement>) {
    ads = placements.map { HybridAd(it) }.toTypedArray()
  }

  override fun fetch(): Promise<Unit> = Promise.async {
    ads.map { it to it.load() }.forEach { (ad, load) ->
      load.await()
      onEvent?.invoke(AdGroupEvent(if (ad.getStatus() == AdStatus.LOADED) "loaded" else "failed", ad.getPlacement().id))
    }
  }
}
