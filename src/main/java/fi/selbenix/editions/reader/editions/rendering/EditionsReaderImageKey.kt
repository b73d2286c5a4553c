/*
 * Cache key pairing a page id with a pixel size, so each size is cached separately.
 */
package fi.selbenix.editions.reader.editions.rendering

import fi.selbenix.common.IntSize
import java.util.UUID

data class EditionsReaderImageKey(val id: UUID, val size: IntSize)
