/*
 * Places one dynamic ad around the spread the reader is on and reshapes it as the reader moves.
 * Each new spread list is published through a state flow. Every navigation goes through
 * handleNavigation. When no ad is placed yet, it asks the provider for a flight and surrounds the
 * current spread with two ad halves. Later calls drop the unreached half once one half is reached,
 * remove the ad once the reader moves away from it, or move an unreached ad so it follows the
 * reader. Each published model is a copy of the original model with only its spreads replaced.
 */
package fi.selbenix.editions.reader.editions.ads

import fi.selbenix.editions.reader.editions.EditionsAd
import fi.selbenix.editions.reader.editions.EditionsReaderModel
import fi.selbenix.editions.reader.editions.EditionsSpreadModel
import java.util.UUID
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow

class EditionsReaderDynamicAdsViewModelUpdater(
    private val originalViewModel: EditionsReaderModel,
    private val dynamicAdProvider: EditionsDynamicAdProviderInterface
) {
    /**
     * Starts with the original model, so collectors of viewModelSharedFlow see it before any
     * navigation; every later model is written here.
     */
    private val viewModelMutableStateFlow = MutableStateFlow(originalViewModel)
    val viewModelSharedFlow: SharedFlow<EditionsReaderModel> = viewModelMutableStateFlow.asSharedFlow()

    /**
     * Holds at most one entry. It is added to only from opportunityToInsertAd, which runs only
     * while the list is empty, and it is cleared together with adsSawByTheUser when a seen ad is
     * removed.
     */
    private var insertedAds = mutableListOf<InsertedAd>()
    /**
     * Ads of which the reader has reached one half. An ad is added only while it is not yet in
     * this list, so the list holds at most one entry.
     */
    private var adsSawByTheUser = mutableListOf<InsertedAd>()

    /**
     * Call this method when you want to check if there has been any navigation in relation with the ad views.
     **/
    fun handleNavigation(index: Int) {
        if (insertedAds.isEmpty()) {
            opportunityToInsertAd(index)
        } else {
            val spreads = viewModelMutableStateFlow.value.spreads.toMutableList()
            // The index refers to the currently published list, which may already contain ad
            // halves, not to the original list.
            val currentSpread = spreads[index]

            // NOTE: If current spread is unseen Ad (e.g. not swipped to by the user), keep only this half of it
            if (currentSpread.isAd && !adSpreadHasBeenSeen(currentSpread)) {
                val insertedAd = insertedAds.firstOrNull { it.spreadIds.contains(currentSpread.id) } ?: return
                val spreadToRemove = insertedAd.other(currentSpread)
                // Removing the other half leaves the reached half in place, so the reader now has
                // a single ad spread there.
                spreads.removeAll { it.id == spreadToRemove.id }
                adsSawByTheUser.add(insertedAd)
                val newViewModel = originalViewModel.copy(spreads = spreads)
                viewModelMutableStateFlow.value = newViewModel

                // NOTE: If current spread is not an Ad and the user has already seen an Ad
            } else if (!currentSpread.isAd && adsSawByTheUser.isNotEmpty()) {
                val adSeen = adsSawByTheUser.first()
                // Neighbours are read from the published list before any removal, so an ad half
                // directly beside the current spread keeps the ad in place.
                val leftSpread = spreadToTheLeft(index)
                val rightSpread = spreadToTheRight(index)

                // NOTE: If neither neighbour of the current spread belongs to the seen Ad, remove that Ad
                if (!adIsContiguous(adSeen, leftSpread, rightSpread)) {
                    spreads.removeAll { adSeen.spreadIds.contains(it.id) }
                    // Clearing both lists sends the next navigation down the insertion path again,
                    // so a new flight can be requested.
                    adsSawByTheUser.clear()
                    insertedAds.clear()
                    val newViewModel = originalViewModel.copy(spreads = spreads)
                    viewModelMutableStateFlow.value = newViewModel
                }
            } else if (!currentSpread.isAd && insertedAds.isNotEmpty()) {

                // NOTE: Move the unseen Ad so that it surrounds the current spread again
                var newIndex = index
                // Counts the ad halves before the current spread to find where that spread will
                // sit once they are removed. Example: with [A, ad, B, ad, C, D, E] and index 4,
                // newIndex becomes 2. After removal the list is [A, B, C, D, E] and the left half
                // goes in at 2. newIndex then becomes 4, and since 4 < 5 the right half goes in at
                // 4, giving [A, B, ad, C, ad, D, E].
                spreads.withIndex().forEach { (itemIndex, item) ->
                    if (insertedAds.first().spreadIds.contains(item.id)) {
                        if (itemIndex < index) newIndex -= 1
                    }
                }
                spreads.removeAll { insertedAds.first().spreadIds.contains(it.id) }
                if (newIndex > 0) {
                    spreads.add(newIndex, insertedAds.first().leftAd)
                    newIndex += 2
                } else newIndex += 1
                if (newIndex < spreads.size - 1) {
                    spreads.add(newIndex, insertedAds.first().rightAd)
                }

                val newViewModel = originalViewModel.copy(spreads = spreads)
                viewModelMutableStateFlow.value = newViewModel
            }
        }
    }

    /**
     * Indexes originalViewModel.spreads with the same index handleNavigation received. Nothing
     * changes when the spread has noAdsAfter set or the provider returns no flight.
     */
    private fun opportunityToInsertAd(index: Int) {
        val currentSpread = originalViewModel.spreads[index]
        if (!currentSpread.noAdsAfter) {
            val flight = dynamicAdProvider.nextFlight()
            if (flight != null) {
                val spreads = originalViewModel.spreads.toMutableList()
                val leftAd = EditionsSpreadModel.Ad(EditionsAd.Dynamic(flight))
                val rightAd = EditionsSpreadModel.Ad(EditionsAd.Dynamic(flight))
                var currentIndex = index

                // NOTE: Place the Ad on both sides of the current spread; on the first spread only on its right side
                if (currentIndex > 0) {
                    spreads.add(currentIndex, leftAd)
                    currentIndex += 2
                } else {
                    currentIndex += 1
                }
                // Example with ten spreads and index 3: leftAd goes in at 3, the current spread
                // moves to 4 and currentIndex becomes 5, and since 5 < 10 rightAd goes in at 5. At
                // index 0 only rightAd is inserted, at 1. For the last spread no right half is
                // inserted, although both halves are still recorded below.
                if (currentIndex < spreads.size - 1) {
                    spreads.add(currentIndex, rightAd)
                }

                // NOTE: Mark inserted Ad added
                insertedAds.add(InsertedAd(leftAd = leftAd, rightAd = rightAd))
                val newViewModel = originalViewModel.copy(spreads = spreads)
                viewModelMutableStateFlow.value = newViewModel
            }
        }
    }

    private fun adSpreadHasBeenSeen(spread: EditionsSpreadModel): Boolean {
        return adsSawByTheUser.any { it.spreadIds.contains(spread.id) }
    }

    private fun spreadToTheLeft(index: Int): EditionsSpreadModel? {
        return if (index > 0) viewModelMutableStateFlow.value.spreads[index - 1] else null
    }

    private fun spreadToTheRight(index: Int): EditionsSpreadModel? {
        return if (index < viewModelMutableStateFlow.value.spreads.size - 1) viewModelMutableStateFlow.value.spreads[index + 1] else null
    }

    /**
     * A null neighbour, which spreadToTheLeft and spreadToTheRight return at the list edges, never
     * counts as part of the ad.
     */
    private fun adIsContiguous(insertedAd: InsertedAd, leftSpread: EditionsSpreadModel?, rightSpread: EditionsSpreadModel?): Boolean {
        return (leftSpread != null && insertedAd.spreadIds.contains(leftSpread.id)) || (rightSpread != null && insertedAd.spreadIds.contains(rightSpread.id))
    }

    data class InsertedAd(val leftAd: EditionsSpreadModel, val rightAd: EditionsSpreadModel) {
        /**
         * Returns rightAd only when the given spread is leftAd; any other spread, including one
         * outside this pair, yields leftAd.
         */
        fun other(spread: EditionsSpreadModel): EditionsSpreadModel {
            return if (leftAd.id == spread.id) rightAd else leftAd
        }

        /**
         * Rebuilt on each access from the two halves' ids.
         */
        val spreadIds: List<UUID>
            get() = listOf(leftAd.id, rightAd.id)
    }
}
