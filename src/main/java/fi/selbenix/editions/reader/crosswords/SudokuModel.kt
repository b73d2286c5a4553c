package fi.selbenix.editions.reader.crosswords

import fi.selbenix.common.IntSize

/**
 * Holds only a grid size, as a fi.selbenix.common.IntSize rather than the Compose IntSize.
 */
public data class SudokuModel(
    val size: IntSize,
)
