/*
 * Blends two layout snapshots at a fraction step, one field at a time, using a scalar function
 * passed in by the caller: linear by default, or cubic ease-out. interpolateLayoutInfo walks each
 * item's attributes and hands the rect, padding and snapping points to the helpers below, which
 * all apply the same scalar function to each coordinate. Nothing clamps step, so values outside
 * 0..1 extrapolate past either end.
 */
package fi.selbenix.editions.reader.editions.compose

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import kotlin.math.pow

/**
 * Straight-line blend where step 0 gives initial and step 1 gives target; for example, 10 to 20 at
 * step 0.25 gives 12.5.
 */
fun linealInterpolation(
    initial: Float,
    target: Float,
    step: Float
): Float = initial + (target - initial) * step

/**
 * cubic ease-out interpolation function for smooth transitions.
 */
fun cubicEaseOutInterpolation(
    initial: Float,
    target: Float,
    step: Float
): Float {
    // At step 0.5 the progress is 1 - 0.5^3 = 0.875, so most of the change happens early and the
    // value slows as it nears the target.
    val progress = 1f - (1f - step).pow(3)
    // Weights the two ends by progress; for example, 0 to 100 at step 0.5 gives 87.5.
    return (1f - progress) * initial + progress * target
}

/**
 * Items are paired by position, so finalLayoutInfo must list at least as many attributes as
 * initialLayoutInfo or the indexing throws; any extra final items are dropped.
 */
internal fun interpolateLayoutInfo(
    initialLayoutInfo: LayoutInfo,
    finalLayoutInfo: LayoutInfo,
    step: Float,
    interpolationFunction: (Float, Float, Float) -> Float = ::linealInterpolation,
    isGridTransition: Boolean = false
): LayoutInfo {
    // ids and skipFromGridLayout are copied from the initial item without blending, and index is
    // reset to the item's position in the list.
    val interpolatedAttributes = initialLayoutInfo.attributes.mapIndexed { index, attrs ->
        ItemLayoutAttributes(
            index = index,
            rect = interpolateRect(
                attrs.rect,
                finalLayoutInfo.attributes[index].rect,
                step,
                interpolationFunction
            ),
            padding = interpolatePadding(
                attrs.padding,
                finalLayoutInfo.attributes[index].padding,
                step,
                interpolationFunction
            ),
            snappingPoints = interpolateSnappingPoints(
                attrs.snappingPoints,
                finalLayoutInfo.attributes[index].snappingPoints,
                step,
                interpolationFunction
            ),
            ids = attrs.ids,
            zoom = interpolationFunction(attrs.zoom, finalLayoutInfo.attributes[index].zoom, step),
            zIndex = interpolationFunction(attrs.zIndex, finalLayoutInfo.attributes[index].zIndex, step),
            skipFromGridLayout = attrs.skipFromGridLayout
        )
    }
    // Only a grid transition blends its progress and is marked Running; otherwise the final
    // transition is used unchanged.
    val interpolatedTransition = if (isGridTransition) {
        finalLayoutInfo.transition.copy(
            progress = interpolationFunction(
                initialLayoutInfo.transition.progress,
                finalLayoutInfo.transition.progress,
                step
            ),
            state = LayoutTransition.State.Running
        )
    } else {
        finalLayoutInfo.transition
    }
    // The result is built from a copy of finalLayoutInfo, so every field not set here takes the
    // final value; the offset blends the current offsetState values read at call time.
    val interpolatedInitialLayoutInfo = finalLayoutInfo.copy(
        offset = interpolateOffset(
            initialLayoutInfo.offsetState.value,
            finalLayoutInfo.offsetState.value,
            step,
            interpolationFunction
        ),
        attributes = interpolatedAttributes,
        transition = interpolatedTransition
    )
    return interpolatedInitialLayoutInfo
}

/**
 * Each edge is blended on its own; for example, with the linear function at 0.5, Rect(0,0,100,100)
 * to Rect(100,0,300,100) gives Rect(50,0,200,100).
 */
fun interpolateRect(
    initialRect: Rect,
    finalRect: Rect,
    step: Float,
    interpolationFunction: (Float, Float, Float) -> Float = ::linealInterpolation
): Rect = Rect(
    left = interpolationFunction(
        initialRect.left,
        finalRect.left,
        step
    ),
    top = interpolationFunction(
        initialRect.top,
        finalRect.top,
        step
    ),
    right = interpolationFunction(
        initialRect.right,
        finalRect.right,
        step
    ),
    bottom = interpolationFunction(
        initialRect.bottom,
        finalRect.bottom,
        step
    )
)

fun interpolatePadding(
    initialPadding: Padding,
    finalPadding: Padding,
    step: Float,
    interpolationFunction: (Float, Float, Float) -> Float = ::linealInterpolation
): Padding = Padding(
    left = interpolationFunction(
        initialPadding.left,
        finalPadding.left,
        step
    ),
    top = interpolationFunction(
        initialPadding.top,
        finalPadding.top,
        step
    ),
    right = interpolationFunction(
        initialPadding.right,
        finalPadding.right,
        step
    ),
    bottom = interpolationFunction(
        initialPadding.bottom,
        finalPadding.bottom,
        step
    )
)

/**
 * Blends x and y independently with the same function.
 */
fun interpolateOffset(
    initialOffset: Offset,
    finalOffset: Offset,
    step: Float,
    interpolationFunction: (Float, Float, Float) -> Float = ::linealInterpolation
): Offset = Offset(
    x = interpolationFunction(
        initialOffset.x,
        finalOffset.x,
        step
    ),
    y = interpolationFunction(
        initialOffset.y,
        finalOffset.y,
        step
    )
)

fun interpolateSnappingPoints(
    initialSnappingPoints: List<Float>,
    finalSnappingPoints: List<Float>,
    step: Float,
    interpolationFunction: (Float, Float, Float) -> Float = ::linealInterpolation
): List<Float> = if (initialSnappingPoints.isEmpty()) {
    // With no initial points there is nothing to blend, so the final list is returned unchanged.
    finalSnappingPoints
} else if (finalSnappingPoints.isEmpty() || initialSnappingPoints.size != finalSnappingPoints.size) {
    // If the lengths differ or the final list is empty, the points cannot be paired, so the
    // initial list is kept; for example, [0,100] against [0,50,100] stays [0,100].
    initialSnappingPoints
} else {
    // Same lengths, so each point is blended with the final point at the same position.
    initialSnappingPoints.mapIndexed { index, initialPoint ->
        interpolationFunction(
            initialPoint,
            finalSnappingPoints[index],
            step
        )
    }
}
