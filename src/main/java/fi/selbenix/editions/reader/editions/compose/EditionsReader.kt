/*
 * Builds the edition reader screen. It restores the saved page index, creates the shared pages
 * state, and starts side effects that turn position, spread, orientation, memory-trim and ad-model
 * changes into analytics events, progress saves and state updates. The pages state is the hub that
 * every helper here reads from or writes to. The measured size of the pages area is fed back into
 * that state, so the layout follows the window and keyboard size. Back navigation in grid mode
 * returns to the current position, and otherwise it exits.
 */
package fi.selbenix.editions.reader.editions.compose

import android.content.res.Configuration
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.ime
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.unit.IntSize
import fi.selbenix.common.CommonIntentLauncher
import fi.selbenix.editions.reader.bookmarks.BookmarksGateway
import fi.selbenix.editions.reader.editions.EditionsLink
import fi.selbenix.editions.reader.editions.EditionsReaderModel
import fi.selbenix.editions.reader.editions.LegacyEdition
import fi.selbenix.editions.reader.editions.Page
import fi.selbenix.editions.reader.editions.ReadingProgressStore
import fi.selbenix.editions.reader.editions.ads.EditionsReaderDynamicAdsViewModelUpdater
import fi.selbenix.editions.reader.editions.analytics.AnalyticsCollector
import fi.selbenix.editions.reader.editions.analytics.EditionsReaderEvent
import fi.selbenix.editions.reader.editions.analytics.EditionsReaderGesture
import fi.selbenix.editions.reader.editions.analytics.EditionsReaderOrientation
import java.util.UUID
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.distinctUntilChanged

@Composable
@Suppress("LongParameterList")
internal fun EditionsReader(
    model: EditionsReaderModel,
    progressStore: ReadingProgressStore,
    dynamicAdsViewModelUpdater: EditionsReaderDynamicAdsViewModelUpdater?,
    bookmarksGateway: BookmarksGateway?,
    onTrimMemoryFlow: SharedFlow<Int>,
    onEvent: (EditionsReaderEvent) -> Unit,
    onExit: () -> Unit,
) {
    val context = LocalView.current.context
    val configuration = LocalConfiguration.current
    val orientation = configuration.analyticsOrientation()

    // Starts at IntSize.Zero and is only ever set to a positive size by the layout callback below.
    // Because it is read as windowSize for rememberPagesState, a new measured size reaches the
    // state on recomposition.
    val swiperSize = remember { mutableStateOf(IntSize.Zero) }
    val keyboardController = LocalSoftwareKeyboardController.current

    // UUID.fromString throws IllegalArgumentException when the edition id is not a valid UUID
    // string, so a malformed id fails before any state is built.
    val editionId = UUID.fromString(model.edition.id)
    val initialIndex = progressStore.currentPageIndex(editionId)
    val state by rememberPagesState(
        model = model,
        windowSize = swiperSize.value,
        initialIndex = initialIndex,
    )

    // Sends a crossword event only when the page resolves to a content index. For a page with a
    // null content index, nothing is reported.
    val analyticsCollector = AnalyticsCollector { page: Page ->
        val pageIndex = state.indexForPosition(Position(page.id))
        val contentIndex = state.contentIndexForPosition(Position(page.id))
        if (contentIndex != null) {
            onEvent(
                EditionsReaderEvent.DidStartFillingCrossword(pageIndex, contentIndex, orientation),
            )
        }
    }

    DetectOrientationChanges(configuration, onEvent)
    TrimMemory(onTrimMemoryFlow, state)
    OpenInitialPageEvent(state, orientation, onEvent)
    ListenToDynamicAdsUpdates(dynamicAdsViewModelUpdater, state)

    // In grid mode, back returns to the current position through the grid-tap path instead of
    // leaving the reader. In any other mode it calls onExit.
    BackHandler {
        if (state.mode == LayoutTransition.State.Grid) {
            state.goToPositionFromTapOnGrid(state.currentPosition)
        } else {
            onExit()
        }
    }

    // Opens the URL first and then reports the link event. Both steps run on every press.
    val onLinkPressed = { link: EditionsLink ->
        CommonIntentLauncher.openUrl(link.url.toString(), context)
        onEvent(EditionsReaderEvent.DidOpenLink(link))
    }

    MaterialTheme {
        // The black background fills the area outside the safe drawing insets, and the pages are
        // laid out inside those insets.
        Box(
            modifier = Modifier
                .background(Color.Black)
                .safeDrawingPadding()
                .fillMaxSize(),
        ) {
            // Emits no UI and only starts collectors, so its place inside the Box does not affect
            // layout.
            CaptureSwiperEvents(
                state = state,
                orientation = orientation,
                dynamicAdsViewModelUpdater = dynamicAdsViewModelUpdater,
                progressStore = progressStore,
                onEvent = onEvent,
                edition = model.edition,
                keyboardController = keyboardController,
            )

            // IME inset padding shrinks this box while the keyboard is open. The pages are then
            // measured at the smaller size and reported through onGloballyPositioned.
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .windowInsetsPadding(insets = WindowInsets.ime),
            ) {
                EditionsReaderPages(
                    model = model,
                    state = state,
                    modifier = Modifier
                        .fillMaxSize()
                        .onGloballyPositioned { coordinates ->
                            if (state.swiperSize != coordinates.size &&
                                coordinates.size.width > 0 && coordinates.size.height > 0
                            ) {
                                // The guard above skips zero-width or zero-height measurements and
                                // sizes equal to the state's current one. Every real change
                                // updates both the remembered size and the state, without repeated
                                // writes on each layout pass.
                                swiperSize.value = coordinates.size
                                state.updateSize(coordinates.size)
                            }
                        },
                    gridButtonClicked = {
                        state.goToGrid()
                        onEvent(
                            EditionsReaderEvent.DidNavigateToGridView(
                                gesture = EditionsReaderGesture.Tap,
                                orientation = orientation,
                            ),
                        )
                        keyboardController?.hide()
                    },
                    analyticsCollector = analyticsCollector,
                    onLinkClicked = onLinkPressed,
                    bookmarksGateway = bookmarksGateway,
                    edition = model.edition,
                    onEvent = onEvent,
                )
            }
        }
    }
}

@Composable
internal fun CaptureSwiperEvents(
    state: EditionsReaderPagesState,
    orientation: EditionsReaderOrientation,
    dynamicAdsViewModelUpdater: EditionsReaderDynamicAdsViewModelUpdater?,
    progressStore: ReadingProgressStore,
    onEvent: (EditionsReaderEvent) -> Unit,
    edition: LegacyEdition,
    keyboardController: SoftwareKeyboardController?,
) {
    // Keyed on the flow instance, so collection restarts only when the state exposes a different
    // flow. distinctUntilChanged drops repeated emissions of the same position.
    LaunchedEffect(
        key1 = state.currentPositionSharedFlow,
    ) {
        state
            .currentPositionSharedFlow
            .distinctUntilChanged()
            .collect {
                // Maps the emitted position to its spread index and its absolute page index, which
                // counts ad pages. A result of -1 ends handling for that emission before any event
                // or save.
                val stateSpreadIndex = state.spreadIndexForPosition(it)
                val absolutePosition = state.pageIndexForPosition(it)

                // Positions without a page index return -1
                if (absolutePosition == -1) return@collect

                val spread = state.spreads[stateSpreadIndex]
                val adsBeforeThisSpread = state.numAdsBeforeSpread(spread)

                // Ad spreads get no content index. For content, ads before the spread are
                // subtracted, so absolute page 7 with 2 ads before its spread gives content index
                // 5.
                val filteredContentPosition = if (spread.isAd) {
                    // Don't save Ads position as current page
                    null
                } else {
                    // Save the filtered positions but not the absolute position
                    absolutePosition - adsBeforeThisSpread
                }

                // The event is sent for ad pages as well, with contentPageIndex set to null in
                // that case.
                onEvent(
                    EditionsReaderEvent.DidNavigateToPage(
                        pageIndex = absolutePosition,
                        contentPageIndex = filteredContentPosition,
                        gesture = state.latestGesture,
                        orientation = orientation,
                    ),
                )
                // Only content indices are stored. The next launch reads this index through
                // currentPageIndex as initialIndex, which skips over ad pages.
                if (filteredContentPosition != null) {
                    val editionId = UUID.fromString(edition.id)
                    progressStore.storeCurrentIndex(editionId, filteredContentPosition)
                }

                // Hides the keyboard on every distinct position change, whether or not the page is
                // an ad.
                keyboardController?.hide()
            }
    }

    LaunchedEffect(
        key1 = state.currentSpreadIndexSharedFlow,
    ) {
        state
            .currentSpreadIndexSharedFlow
            .distinctUntilChanged()
            .collect {
                // Every distinct spread index goes to the ads updater. When there is no updater,
                // the call is skipped.
                dynamicAdsViewModelUpdater?.handleNavigation(it)
            }
    }
}

@Composable
internal fun ListenToDynamicAdsUpdates(
    dynamicAdsViewModelUpdater: EditionsReaderDynamicAdsViewModelUpdater?,
    pagesState: EditionsReaderPagesState,
) {
    // The collector starts only when an updater exists. Keying on pagesState restarts it for a new
    // state, and each distinct view model is pushed into the pages state.
    if (dynamicAdsViewModelUpdater != null) {
        LaunchedEffect(pagesState) {
            dynamicAdsViewModelUpdater.viewModelSharedFlow
                .distinctUntilChanged()
                .collect {
                    pagesState.updateModel(it)
                }
        }
    }
}

@Composable
internal fun OpenInitialPageEvent(
    state: EditionsReaderPagesState,
    orientation: EditionsReaderOrientation,
    onEvent: (EditionsReaderEvent) -> Unit,
) {
    // rememberSaveable keeps the flag across configuration changes, so the opening event is sent
    // once and not again after a rotation.
    val firstRun = rememberSaveable { mutableStateOf(true) }

    LaunchedEffect(firstRun.value) {
        // Clearing the flag changes the effect key, which relaunches the effect. That second run
        // returns here without sending the event again.
        if (!firstRun.value) return@LaunchedEffect
        firstRun.value = false

        // Both indices are read from the state's current position, which was seeded from the
        // stored progress index.
        val pageIndex = state.indexForPosition(state.currentPosition)
        val contentIndex = state.contentIndexForPosition(state.currentPosition)

        onEvent(
            EditionsReaderEvent.DidNavigateToPage(
                pageIndex = pageIndex,
                contentPageIndex = contentIndex,
                gesture = state.latestGesture,
                orientation = orientation,
            ),
        )
    }
}

@Composable
internal fun TrimMemory(
    onTrimMemoryFlow: SharedFlow<Int>,
    state: EditionsReaderPagesState,
) {
    LaunchedEffect(onTrimMemoryFlow) {
        // The emitted Int is ignored, so any value in the flow purges the image cache.
        onTrimMemoryFlow.collect {
            state.imageProvider.purgeCache()
        }
    }
}

@Composable
internal fun DetectOrientationChanges(
    configuration: Configuration,
    onEvent: (EditionsReaderEvent) -> Unit,
) {
    val orientationFlow = snapshotFlow { configuration.orientation }
    // The handler ignores the emitted value and reads the orientation again from configuration
    // through analyticsOrientation before sending the rotation event.
    orientationFlow.CollectWithInitialSkip { interceptedOrientation ->
        val newOrientation = configuration.analyticsOrientation()
        onEvent(EditionsReaderEvent.DidRotateToOrientation(newOrientation))
    }
}
