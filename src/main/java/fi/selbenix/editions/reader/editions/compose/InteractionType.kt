/*
 * A closed set of interaction kinds as a sealed class; only Pan and Zoom carry an Offset, named
 * centroid.
 */
package fi.selbenix.editions.reader.editions.compose

import androidx.compose.ui.geometry.Offset

sealed class InteractionType {

    data object Tap : InteractionType()

    data object DoubleTap : InteractionType()

    data class Pan(val centroid: Offset) : InteractionType()

    data class Zoom(val centroid: Offset) : InteractionType()

    data object Fling : InteractionType()

}
