/*
 * Builds what one reading session needs for a presentation id and exposes it to Compose. The init
 * block gets the presentation info from the EditionsReader singleton, turns it into the reader
 * model and sets up analytics. It also marks the issue as currently being read in the rule engine.
 * Reader() passes the model, progress store, optional dynamic-ads updater, bookmarks gateway and
 * trim-memory flow to the EditionsReader composable, with events routed to analytics and exit to
 * finishing the activity. The host calls didBeginReading and didEndReading around the session, and
 * onDestroy undoes the rule engine state and invalidates the model.
 */
package fi.selbenix.editions.reader.editions

import android.app.Activity
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import fi.selbenix.editions.reader.EditionsReader
import fi.selbenix.editions.reader.bookmarks.BookmarksGateway
import fi.selbenix.editions.reader.editions.ads.EditionsDynamicAdProvider
import fi.selbenix.editions.reader.editions.ads.EditionsReaderDynamicAdsViewModelUpdater
import fi.selbenix.editions.reader.editions.analytics.EditionsReaderAnalytics
import fi.selbenix.editions.reader.editions.analytics.EditionsReaderEvent
import fi.selbenix.editions.reader.editions.compose.EditionsReader
import fi.selbenix.editions.reader.rendering.RuleEngine
import kotlinx.coroutines.flow.MutableSharedFlow

public class EditionsReaderController(
    private val activity: Activity,
    private val config: EditionsReaderConfiguration = getConfiguration(),
    presentationId: String,
) {
    private val ruleEngine: RuleEngine
    private val bookmarksGateway: BookmarksGateway?
    private val progressStore: ReadingProgressStore
    /**
     * Public so the hosting activity can push memory trim levels into the reader; it is created
     * with no replay or buffer.
     */
    public val onTrimMemoryFlow: MutableSharedFlow<Int>

    private val presentationInfo: EditionsReader.IssuePresentationInfo

    private val readerViewModel: EditionsReaderModel
    private val analytics: EditionsReaderAnalytics

    init {
        ruleEngine = EditionsReader.getInstance().ruleEngine
        bookmarksGateway = getBookmarksGateway()
        progressStore = ReadingProgressStore(activity)
        onTrimMemoryFlow = MutableSharedFlow()

        // Throwing here aborts construction; the activity catches it, shows its error toast and
        // finishes.
        val pi = EditionsReader.getInstance().getPresentationInfo(presentationId) ?: throw Exception("Presentation info not found")
        presentationInfo = pi

        readerViewModel = presentationInfoToEditionsReaderModel(
            presentationInfo,
            EditionsReader.getInstance().adManager
        )

        val edition = readerViewModel.edition

        analytics = EditionsReaderAnalytics(
            activity = activity,
            edition = edition,
            analyticsListener = presentationInfo.analyticsListener
        )

        // Stays set until onDestroy resets it to null.
        ruleEngine.setCurrentlyReadingIssue(presentationInfo.issue.id)
    }

    @Composable
    public fun Reader() {
        val viewModel = readerViewModel
        val progressStore = progressStore
        // Built again on every composition of Reader, because this call is not wrapped in
        // remember.
        val dynamicAdsViewModelUpdater = dynamicAdsViewModelUpdater()
        val bookmarksGateway = bookmarksGateway
        val onTrimMemoryFlow = onTrimMemoryFlow

        // Keyed on the controller, so recompositions reuse the same lambda instance and
        // EditionsReader gets a stable callback.
        val onEvent = remember(this) {
            { event: EditionsReaderEvent ->
                analytics.handleEvent(event)
            }
        }

        val onDismiss = remember(this) {
            {
                activity.finish()
            }
        }

        EditionsReader(
            model = viewModel,
            progressStore = progressStore,
            dynamicAdsViewModelUpdater = dynamicAdsViewModelUpdater,
            bookmarksGateway = bookmarksGateway,
            onTrimMemoryFlow = onTrimMemoryFlow,
            onEvent = onEvent,
            onExit = onDismiss
        )
    }

    public fun didBeginReading() {
        analytics.didBeginReading()
    }

    public fun didEndReading() {
        analytics.didEndReading()
    }

    /**
     * Reverses the rule engine state set in init and invalidates the model. The activity calls
     * this only on a real exit, not on a configuration change.
     */
    public fun onDestroy() {
        ruleEngine.setCurrentlyReadingIssue(null)
        readerViewModel.invalidate()
    }

    private fun dynamicAdsViewModelUpdater(): EditionsReaderDynamicAdsViewModelUpdater? {
        val adSlotName = readerViewModel.edition.adSlotName
        // Both conditions must hold. For example, with useDynamicAds true but a null adSlotName,
        // this returns null and the reader runs without dynamic ads.
        if (config.useDynamicAds && adSlotName != null) {
            return EditionsReaderDynamicAdsViewModelUpdater(
                originalViewModel = readerViewModel,
                dynamicAdProvider = EditionsDynamicAdProvider(
                    adManager = EditionsReader.getInstance().adManager,
                    adSlotName = adSlotName
                )
            )
        }
        return null
    }
}
