/*
 * Decides where slot ads go between the spreads of an issue and reports back through a completion
 * listener. An issue with one spread or no slot name finishes at once. If slot ads are still
 * downloading, a SlotListener defers the work until all ads have arrived. performPageViews then
 * asks the SlotAds source for a flight for each eligible spread and hands the collected SlotAdInfo
 * list to the issue before signalling completion.
 */
package fi.selbenix.editions.reader.model.view

import fi.selbenix.ads.AdManager
import fi.selbenix.ads.interfaces.AdManagerListening
import fi.selbenix.ads.interfaces.SlotAds
import fi.selbenix.common.Log
import fi.selbenix.editions.reader.model.SlotAdInfo
import kotlin.jvm.JvmStatic

object SlotAdProcessor {

    fun interface CompletionListener {
        fun onComplete()
    }

    /**
     * Uses the same AdManager for all three roles.
     */
    @JvmStatic
    fun processAdSlot(
        adManager: AdManager,
        issue: IssueViewModel,
        completionListener: CompletionListener,
    ) = processAdSlot(adManager, adManager, adManager, issue, completionListener)

    @JvmStatic
    fun processAdSlot(
        adManager: AdManager,
        adManagerListening: AdManagerListening,
        slotAds: SlotAds,
        issue: IssueViewModel,
        completionListener: CompletionListener,
    ) {
        if (issue.spreadCount() <= 1) {
            Log.debug("Not enough pages for slot ads.")
            completionListener.onComplete()
            return
        }
        val adSlotName = issue.adSlotName
        if (adSlotName == null) {
            completionListener.onComplete()
            return
        }
        if (AdsPrivateApi.isDownloadingSlotAds(adManager)) {
            adManagerListening.addSlotListener(
                slotListener(adManagerListening, issue, adSlotName, slotAds, completionListener)
            )
            return
        }
        performPageViews(issue, adSlotName, slotAds, completionListener)
    }

    private fun slotListener(
        adManagerListening: AdManagerListening,
        issue: IssueViewModel,
        slotName: String,
        slotAds: SlotAds,
        completionListener: CompletionListener,
    ): AdManager.SlotListener =
        object : AdManager.SlotListener {
            override fun onAllAdsDownloaded() {
                // Detaches before placing ads, so this listener does not stay registered on the ad
                // manager.
                adManagerListening.removeSlotListener(this)
                performPageViews(issue, slotName, slotAds, completionListener)
            }
        }

    private fun performPageViews(
        issue: IssueViewModel,
        slotName: String,
        slotAds: SlotAds,
        completionListener: CompletionListener,
    ) {
        val adSlotInfos = ArrayList<SlotAdInfo>()
        // Never place a slot ad after the last spread.
        val lastSpread = issue.getSpread(issue.spreadCount() - 1)
        for (model in issue.getSpreads()) {
            if (!model.noAdsAfter() && model != lastSpread) {
                Log.debug { "Calling nextFlightForSlot for slot '$slotName', spread index: ${model.indexInIssue}" }
                // A null flight leaves no ad after this spread, and the loop carries on with the
                // next spread.
                val flight = slotAds.nextFlightForSlot(slotName)
                if (flight != null) {
                    Log.debug { "Got flight: $flight" }
                    // The ad goes after the spread, so its position is the next index. With four
                    // spreads 0 to 3 and no noAdsAfter flags, flights are requested for 0, 1 and
                    // 2, giving positions 1, 2 and 3.
                    adSlotInfos.add(SlotAdInfo(flight, model.indexInIssue + 1))
                }
            }
        }
        issue.addSlotInfos(adSlotInfos)
        completionListener.onComplete()
    }
}
