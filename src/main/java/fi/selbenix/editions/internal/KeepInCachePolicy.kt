package fi.selbenix.editions.internal

import java.util.UUID

/**
 * Tells the cover cache which editions' covers to keep when it purges; [prepare] runs before each purge.
 */
interface KeepInCachePolicy {
    fun prepare()

    fun keepInCache(id: UUID): Boolean
}
