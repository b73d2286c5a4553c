package fi.selbenix.editions.reader.editions.compose

import android.content.Context

import androidx.compose.animation.rememberSplineBasedDecay
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.IntSize

import fi.selbenix.editions.reader.editions.EditionsReaderModel
import fi.selbenix.editions.reader.editions.rendering.EditionsReaderImageProvider

import kotlinx.coroutines.CoroutineScope

// region Creation

@Suppress("LongParameterList")
@Composable
internal fun rememberPagesState(
    model: EditionsReaderModel,
    windowSize: IntSize,
    initialIndex: Int = 0,
    behavior: LazyLayoutBehavior = lazyLayoutFlingBehavior(rememberCoroutineScope(), LocalContext.current),
    imageProvider: EditionsReaderImageProvider = EditionsReaderImageProvider(LocalDensity.current.density),
) : MutableState<EditionsReaderPagesState> {
    val scope = rememberCoroutineScope()
    // Converts the expanded top app bar height from dp to pixels at the current density.
    val topBarHeight = LocalDensity.current.run { TopAppBarDefaults.TopAppBarExpandedHeight.toPx() }

    val layoutInfo = LayoutInfo(
        topBarHeight = topBarHeight,
        windowSize = windowSize,
        model = model,
    )
    // An out-of-range initialIndex falls back to the first content id. An empty contentIds list
    // makes first() throw.
    val position = if (initialIndex in model.contentIds.indices) {
        Position(model.contentIds[initialIndex])
    } else {
        Position(model.contentIds.first())
    }
    val saver = EditionsReaderPagesStateSaver(
        model = model,
        toolbarHeight = topBarHeight,
        windowSize = windowSize,
        behavior = behavior,
        scope = scope,
        imageProvider = imageProvider,
    )

    // This initializer runs only on first composition. After process or configuration restore, the
    // saver builds the state instead, so the position and layoutInfo above go unused then.
    return rememberSaveable(stateSaver = saver) {
        mutableStateOf(
            EditionsReaderPagesState(
                currentPosition = position,
                initialLayoutInfo = layoutInfo,
                behavior = behavior,
                scope = scope,
                imageProvider = imageProvider,
            ),
        )
    }
}

@Composable
internal fun lazyLayoutFlingBehavior(
    scope: CoroutineScope,
    context: Context,
): LazyLayoutBehavior {
    val animationSpec = rememberSplineBasedDecay<Offset>()
    // Keyed only on animationSpec, so the same behavior instance survives recompositions even if
    // scope or context change.
    val flingBehavior = remember(animationSpec) { LazyLayoutBehavior(animationSpec, scope, context) }

    return flingBehavior
}

// endregion

// region Cooridnates

internal fun screenToLayoutCoordinates(screenOffset: Offset, state: EditionsReaderPagesState) =
    Offset(
        x = screenOffset.x + state.layoutOffset.x,
        y = screenOffset.y + state.layoutOffset.y,
    )

// endregion
