package fi.selbenix.editions.internal.util

import android.content.Context
import android.content.Intent
import fi.selbenix.editions.reader.EditionsReader
import java.util.UUID

/**
 * Tells open readers (their ExternalEventReceiver, in this app only) to close the given editions;
 * an empty set closes every edition.
 */
internal class EditionExternalEventBroadcaster(context: Context) {
    private val context = context.applicationContext

    fun sendCloseEdition(uuids: Set<UUID>) {
        val intent = Intent(EditionsReader.ACTION_CLOSE_EDITION).setPackage(context.packageName)
        if (uuids.isNotEmpty()) {
            intent.putExtra(EditionsReader.EXTRA_UUIDS_TO_CLOSE, uuids.map(UUID::toString).toTypedArray())
        }
        context.sendBroadcast(intent)
    }
}
