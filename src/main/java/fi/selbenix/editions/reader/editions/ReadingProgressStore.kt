/*
 * Keeps one last-read page index per edition UUID in preferences. currentPageIndex returns 0 when
 * nothing is stored.
 */
package fi.selbenix.editions.reader.editions

import android.content.Context
import androidx.core.content.edit
import fi.selbenix.common.utils.legacyPreferences
import java.util.UUID

public class ReadingProgressStore(context: Context) {
    private val prefs = legacyPreferences(context)

    public fun storeCurrentIndex(editionId: UUID, pageIndex: Int) {
        // Negative indices are ignored, so the earlier stored value stays.
        if (pageIndex >= 0) prefs.edit { putInt(createKey(editionId), pageIndex) }
    }

    public fun currentPageIndex(editionId: UUID): Int =
        prefs.getInt(createKey(editionId), 0)

    private fun createKey(editionId: UUID): String =
        "lastPageIndex.$editionId"
}
