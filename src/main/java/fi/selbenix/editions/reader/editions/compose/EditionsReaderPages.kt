/*
 * Composes the edition reader's page surface: a table-of-contents drawer wraps a scaffold whose
 * toolbar fades out as the layout transition progresses, over a black box holding the swiper and a
 * grid button that fades in. The swiper is a LazyLayout whose pointer input forwards zoom, pan,
 * fling, tap and finish events to EditionsReaderPagesState. Its measure policy asks that state for
 * the visible boundaries, measures only the items inside them at their exact rect size, then
 * places them shifted by the state's layoutOffset. Cover, back and two-page spread items render
 * PageItems from a SpreadInteractor and add a selection overlay outside pages mode.
 */
package fi.selbenix.editions.reader.editions.compose

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.layout.LazyLayout
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Menu
import androidx.compose.material3.DrawerValue
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.rememberDrawerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.Placeable
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.dp
import fi.selbenix.editions.reader.bookmarks.BookmarksGateway
import fi.selbenix.editions.reader.editions.EditionsLink
import fi.selbenix.editions.reader.editions.EditionsReaderModel
import fi.selbenix.editions.reader.editions.EditionsSpreadModel
import fi.selbenix.editions.reader.editions.LegacyEdition
import fi.selbenix.editions.reader.editions.analytics.AnalyticsCollector
import fi.selbenix.editions.reader.editions.analytics.EditionsReaderEvent
import kotlinx.coroutines.launch
import java.util.UUID

@Composable
internal fun EditionsReaderPages(
    model: EditionsReaderModel,
    state: EditionsReaderPagesState,
    modifier: Modifier = Modifier,
    gridButtonClicked: () -> Unit,
    analyticsCollector: AnalyticsCollector,
    onLinkClicked: (EditionsLink) -> Unit,
    edition: LegacyEdition,
    bookmarksGateway: BookmarksGateway?,
    onEvent: (EditionsReaderEvent) -> Unit,
) {
    // Starts closed; only the toolbar's menu button toggles it here.
    val drawerState = rememberDrawerState(DrawerValue.Closed)
    // Tied to this composition, and needed because the drawer's open and close are suspending
    // calls.
    val coroutineScope = rememberCoroutineScope()

    // Keyed on state, so the same lambda instance is reused across recompositions until a
    // different state object arrives; a drawer article tap wraps its UUID in a Position and jumps
    // the pages there.
    val goToPositionFromTapOnGrid = remember(state) {
        { uuid: UUID -> state.goToPositionFromTapOnGrid(Position(uuid)) }
    }

    // The trailing lambda receives drawerIsAvailable, which decides whether the toolbar offers a
    // menu button at all.
    TableOfContentsDrawer(
        state = drawerState,
        model = model,
        onArticleClick = goToPositionFromTapOnGrid,
        onEvent = onEvent
    ) { drawerIsAvailable ->
        Scaffold(topBar = {
            // The toolbar is shown only outside of the pages mode.
            if (state.mode != LayoutTransition.State.Pages) {
                // Alpha is 1 minus transition progress, the inverse of the grid button's alpha, so
                // the two cross-fade: at progress 0.25 the toolbar shows at 0.75 and the grid
                // button at 0.25.
                ToolBar(
                    modifier = Modifier.alpha(1 - state.layoutInfo.value.transition.progress),
                    model = model,
                    showMenuButton = drawerIsAvailable,
                    onMenuClick = {
                        coroutineScope.launch {
                            // Chooses the direction from the drawer's current value at click time,
                            // so repeated clicks alternate between opening and closing.
                            if (drawerState.isOpen) {
                                drawerState.close()
                            } else {
                                drawerState.open()
                            }
                        }
                    }
                )
            }
        }) { _ ->
            Box(
                modifier = modifier
                    .background(Color.Black)
                    .fillMaxSize()
            ) {
                // Declared before the grid button so that, inside the Box, the button is drawn on
                // top of the pages.
                Swiper(
                    state,
                    modifier = Modifier,
                    analyticsCollector,
                    onLinkClicked,
                    edition = edition,
                    bookmarksGateway = bookmarksGateway
                )
                // Uses the raw progress as alpha, so the button is invisible at progress 0 and
                // fully opaque at 1.
                GridButton(
                    Modifier
                        .size(50.dp, 50.dp)
                        .alpha(state.layoutInfo.value.transition.progress)
                        .align(Alignment.TopEnd),
                    onClick = gridButtonClicked
                )
            }
        }
    }
}

@Composable
fun GridButton(modifier: Modifier = Modifier, onClick: () -> Unit) {
    // A semi-transparent black square sits behind the menu icon.
    IconButton(
        onClick, modifier
            .background(Color(0x66000000), shape = RectangleShape)
            .size(50.dp),
        content = {
            Icon(Icons.Default.Menu, contentDescription = "Menu", modifier = Modifier.size(50.dp))
        })
}

@Composable
internal fun Swiper(
    state: EditionsReaderPagesState,
    modifier: Modifier = Modifier,
    analyticsCollector: AnalyticsCollector,
    onLinkClicked: (EditionsLink) -> Unit,
    edition: LegacyEdition,
    bookmarksGateway: BookmarksGateway?,
) {
    // Remembered so the same instance survives recompositions; that one instance is handed to both
    // the item provider and the gesture detector below.
    val touchConnection = remember { TouchConnection() }
    // Not remembered, so a new provider is built on every recomposition of Swiper.
    val itemProvider =
        EditionsReaderPagesItemProvider(
            state,
            analyticsCollector,
            onLinkClicked,
            touchConnection,
            edition,
            bookmarksGateway
        )

    // Keyed on Unit, so the gesture coroutine is not restarted on recomposition; the callbacks
    // read state when each event fires, and double tap is disabled unless the mode is Pages at
    // that moment.
    LazyLayout(itemProvider = { itemProvider }, modifier = modifier.pointerInput(Unit) {
        detectZoomGesturesAndFling(
            touchConnection = touchConnection,
            config = DetectZoomGesturesAndFlingConfig(disableDoubleTap = {
                state.mode != LayoutTransition.State.Pages
            }),
            onZoom = { centroid, pan, zoom, _ ->
                state.onZoom(centroid, zoom, pan)
            },
            onFling = { velocity -> state.onFling(velocity) },
            onPan = { change, dragAmount -> state.onDrag(change, dragAmount) },
            onTap = { offset -> state.onTap(offset) },
            onDoubleTap = { offset -> state.onDoubleTap(offset) },
            onTouched = { state.onTouched() },
            onInteractionFinished = { interactionType: InteractionType -> state.moveToStablePosition(interactionType) })

    }, measurePolicy = { constraints: Constraints ->
        val boundaries: Rect = state.getBoundaries(constraints)
        val indexes = itemProvider.getItemsIndexesInRange(boundaries)

        // measure items and cache their placeables
        val map = mutableMapOf<Int, List<Placeable>>()
        indexes.forEach { index ->
            val attrs = state.layoutInfo.value.attributes[index]
            // Min and max are equal, so each item is forced to exactly its layout rect, truncated
            // toward zero: a rect 412.7 wide becomes 412 px. One index may yield several
            // placeables.
            val placeables = measure(
                index,
                Constraints(
                    minWidth = attrs.rect.width.toInt(),
                    maxWidth = attrs.rect.width.toInt(),
                    minHeight = attrs.rect.height.toInt(),
                    maxHeight = attrs.rect.height.toInt()
                )
            )
            // Only indexes inside the boundaries are measured and stored, so items outside the
            // visible range are neither composed nor placed.
            map[index] = placeables
        }

        // Measure a layout with its width and height
        layout(constraints.maxWidth, constraints.maxHeight) {
            // Placement uses the cached placeables, so the measure and placement passes agree on
            // the same set of items.
            map.forEach { indexToPlaceable ->
                placeItem(
                    this,
                    state,
                    state.layoutInfo.value.attributes[indexToPlaceable.key],
                    indexToPlaceable.value
                )
            }
        }
    })
}

private fun placeItem(
    placementScope: Placeable.PlacementScope,
    state: EditionsReaderPagesState,
    attrs: ItemLayoutAttributes,
    placeables: List<Placeable>
) {
    // Converts content coordinates into viewport coordinates by subtracting the layout offset,
    // with each value truncated separately: left 100.9 and offset 30.6 give 100 − 30 = 70, not
    // 70.3.
    val x = attrs.rect.left.toInt() - state.layoutOffset.x.toInt()
    val y = attrs.rect.top.toInt() - state.layoutOffset.y.toInt()

    placeables.forEach {
        // placeRelative mirrors x in right-to-left layouts, and the attribute's zIndex sets the
        // stacking order among the items.
        with(placementScope) { it.placeRelative(x = x, y = y, zIndex = attrs.zIndex) }
    }
}

@Composable
internal fun GridItemOverlay(
    spread: EditionsSpreadModel,
    spreadInteractor: SpreadInteractor
) {
    // In pages mode there is no overlay at all, even for a selected spread.
    when (spreadInteractor.transition.state) {
        LayoutTransition.State.Pages -> return
        else -> {}
    }
    // Unselected items get no overlay; past this point the mode is known not to be Pages.
    if (!spreadInteractor.isSelected) return
    when (spreadInteractor.transition.state) {
        LayoutTransition.State.Pages -> {}
        else -> {
            // The border fades out as the transition moves toward pages, at the opposite rate to
            // the grid button.
            SelectedBorder(1f - spreadInteractor.transition.progress)
            // The bookmark button appears only when a gateway exists, and its alpha falls three
            // times faster than the border's: at progress 0.2 it is 0.4, and it reaches zero at
            // progress 1/3 while the border is still at 2/3.
            spreadInteractor.bookmarksGateway?.let { gateway ->
                BookmarkButton(
                    spread,
                    spreadInteractor.edition,
                    gateway,
                    Modifier.alpha((1f - spreadInteractor.transition.progress * 3)),
                )
            }
        }
    }
}

@Composable
internal fun CoverSpread(
    cover: EditionsSpreadModel.Cover,
    spreadInteractor: SpreadInteractor
) {
    // A cover is a single page at the interactor's zoom; a crossword start is reported against
    // this page.
    PageItem(
        imageProvider = spreadInteractor.imageProvider,
        page = cover.page,
        scale = spreadInteractor.zoom,
        screenSize = spreadInteractor.windowSize,
        didStartFillingCrossword = {
            spreadInteractor.didStartFillingCrossword(cover.page)
        },
        onLinkClicked = spreadInteractor.onLinkClicked,
        transition = spreadInteractor.transition
    )
    // The overlay is emitted after the page, with the same spread and interactor.
    GridItemOverlay(cover, spreadInteractor)
}

@Composable
internal fun BackSpread(
    back: EditionsSpreadModel.Back,
    spreadInteractor: SpreadInteractor
) {
    // Same as the cover: one page, with crossword starts reported against the back page.
    PageItem(
        imageProvider = spreadInteractor.imageProvider,
        page = back.page,
        scale = spreadInteractor.zoom,
        screenSize = spreadInteractor.windowSize,
        didStartFillingCrossword = {
            spreadInteractor.didStartFillingCrossword(back.page)
        },
        onLinkClicked = spreadInteractor.onLinkClicked,
        transition = spreadInteractor.transition
    )
    GridItemOverlay(back, spreadInteractor)
}

@Composable
internal fun SpreadItem(
    spread: EditionsSpreadModel.Spread,
    spreadInteractor: SpreadInteractor
) {
    // Each page has weight 1f, so the two split the row's width equally, for example 400 px each
    // in an 800 px item.
    Row(
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top,
    ) {
        // The left page reports crossword starts against spread.left, and the right page against
        // spread.right.
        PageItem(
            modifier = Modifier.weight(1f),
            imageProvider = spreadInteractor.imageProvider,
            page = spread.left,
            scale = spreadInteractor.zoom,
            screenSize = spreadInteractor.windowSize,
            didStartFillingCrossword = {
                spreadInteractor.didStartFillingCrossword(spread.left)
            },
            onLinkClicked = spreadInteractor.onLinkClicked,
            transition = spreadInteractor.transition
        )

        PageItem(
            modifier = Modifier.weight(1f),
            imageProvider = spreadInteractor.imageProvider,
            page = spread.right,
            scale = spreadInteractor.zoom,
            screenSize = spreadInteractor.windowSize,
            didStartFillingCrossword = {
                spreadInteractor.didStartFillingCrossword(spread.right)
            },
            onLinkClicked = spreadInteractor.onLinkClicked,
            transition = spreadInteractor.transition
        )
    }
    // A single overlay covers the whole spread rather than each page separately.
    GridItemOverlay(spread, spreadInteractor)
}

@Composable
fun SelectedBorder(alpha: Float) {
    // A stroke is centred on the rect's edge, so insetting by half the stroke keeps all of it
    // inside the canvas: with a 300×200 canvas and a 10 px stroke, the rect sits at (5,5) with
    // size 290×190.
    Canvas(modifier = Modifier
        .fillMaxSize()
        .alpha(alpha), onDraw = {
        val canvasWidth = size.width
        val canvasHeight = size.height
        val strokeWidth = 5.dp.toPx()

        drawRect(
            color = Color(0xFF00AAEB),
            topLeft = Offset(strokeWidth / 2, strokeWidth / 2),
            size = Size(canvasWidth - strokeWidth, canvasHeight - strokeWidth),
            style = Stroke(width = strokeWidth),
        )
    })
}
