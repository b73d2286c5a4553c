/*
 * Maps a size to a reader orientation: Portrait only when x is less than y, so a square size
 * yields Landscape.
 */
package fi.selbenix.editions.reader.editions.analytics

import android.graphics.PointF

enum class EditionsReaderOrientation(val description: String) {
    Portrait("portrait"),
    Landscape("landscape");

    companion object {
        fun fromSize(size: PointF): EditionsReaderOrientation {
            return if (size.x < size.y) { Portrait } else { Landscape }
        }
    }
}
