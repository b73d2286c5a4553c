/*
 * Checks each attached organization schema's sqlite_master for an issues_ext table and stops at
 * the first schema where no row comes back or the lookup throws. An empty organization list
 * returns true.
 */
package fi.selbenix.editions.internal.provider

import fi.selbenix.common.Log
import fi.selbenix.richiesqlite3.database.sqlite.SQLiteDatabase

// True only if every organization's database contains an issues_ext table
internal fun checkIssuesExtTableExists(
    database: SQLiteDatabase,
    organizations: List<String>
): Boolean {
    organizations.forEach @Suppress("UnusedPrivateMember") { organization ->
        @Suppress("TooGenericExceptionCaught")
        try {
            val cursor = database.query(
                "SELECT name FROM '$organization'.sqlite_master WHERE type='table' AND name='issues_ext'"
            )

            val tableExists = cursor.use {
                // An empty result makes the cursor report isAfterLast before any move, so a found
                // row means the table exists.
                !it.isAfterLast
            }
            if (!tableExists) {
                return false
            }
        } catch (e: Exception) {
            Log.error("Couldn't read sqlite_master from $organization: $e")
            return false
        }
    }
    return true
}
