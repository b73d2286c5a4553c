package fi.selbenix.editions.reader.editions.rendering

import java.util.Date

/** A cached page image with the time it was last used, which the cache's purge goes by. */
class EditionsReaderImageCacheEntry(val image: PageBitmap) {
    var used: Date = Date()
        private set

    /** Marks the entry as used now. */
    fun update() {
        used = Date()
    }
}
