/*
 * Gathers what a spread needs into one value: the edition and its image provider, optional
 * bookmarks, selection, transition, window size, zoom, and callbacks for link clicks and crossword
 * filling.
 */
package fi.selbenix.editions.reader.editions.compose

import androidx.compose.ui.unit.IntSize
import fi.selbenix.editions.reader.bookmarks.BookmarksGateway
import fi.selbenix.editions.reader.editions.EditionsLink
import fi.selbenix.editions.reader.editions.LegacyEdition
import fi.selbenix.editions.reader.editions.Page
import fi.selbenix.editions.reader.editions.rendering.EditionsReaderImageProvider

/**
 * Equality covers every field, the lambdas included.
 */
internal data class SpreadInteractor(
    val bookmarksGateway: BookmarksGateway?,
    val didStartFillingCrossword: (Page) -> Unit,
    val edition: LegacyEdition,
    val imageProvider: EditionsReaderImageProvider,
    val isSelected: Boolean,
    val onLinkClicked: (EditionsLink) -> Unit,
    val transition: LayoutTransition,
    val windowSize: IntSize,
    val zoom: Float,
)
