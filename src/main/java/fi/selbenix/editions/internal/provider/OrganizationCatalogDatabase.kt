/*
 * Wraps one organization's SQLite catalog file: it reads hash and generation values from the meta
 * table and applies a text diff of SQL statements in a single transaction. Each public call opens
 * the database, does its work and closes it again, so the db handle lives only for that call and
 * calls must not overlap. A non-empty diff runs only if its first line passes the header check
 * against the issues hash already stored in meta.
 */
package fi.selbenix.editions.internal.provider

import android.database.Cursor
import android.text.TextUtils
import fi.selbenix.common.Log
import fi.selbenix.common.utils.RichieErrorReporting
import fi.selbenix.richiesqlite3.database.sqlite.SQLiteDatabase
import java.io.File
import org.json.JSONObject

/**
 * Contains catalog info of an organization.
 */
class OrganizationCatalogDatabase(
    val organization: String,
    val file: File,
) {
    /**
     * Built only when both issues_hash and generation rows are present; previousIssuesHash may be
     * missing.
     */
    data class MetaData(
        val issuesHash: String,
        val generation: String,
        val previousIssuesHash: String?,
    )

    /**
     * Null between calls, and also during a call if the file is missing or opening threw.
     */
    private var db: SQLiteDatabase? = null
    val path: String
        get() = file.absolutePath

    fun metadata(): MetaData? {
        open()
        val meta = metadataWithDatabaseOpen()
        close()
        return meta
    }

    /**
     * Returns true for an empty diff without running anything. Returns false if the header check
     * fails or any statement throws. In that case setTransactionSuccessful is skipped, so
     * endTransaction discards every statement of the diff.
     */
    fun applyDiff(sql: String): Boolean {
        open()

        if (TextUtils.isEmpty(sql)) {
            close()
            return true
        }

        // The header line stays in this list and is skipped in the loop below because it starts
        // with "--".
        val lines = sql.split("\n")
        val diffHead = lines.firstOrNull()
        val valid = validateDiffPreconditions(diffHead?.trim())
        if (!valid) {
            close()
            return false
        }

        var success = true

        db?.let {
            it.beginTransaction()
            try {
                for (line in lines) {
                    val statement = line.trim()
                    // Only lines starting with these keywords go through execSQL. Any other line
                    // that is neither blank nor a comment is passed to rawQuery, and its cursor is
                    // closed at once without reading rows.
                    if (statement.startsWith("INSERT") || statement.startsWith("UPDATE") || statement.startsWith("DELETE")) {
                        it.execSQL(statement)
                    } else if (!(statement.trim().startsWith("--") || statement.isBlank())) {
                        it.rawQuery(statement, null).close()
                    }
                }
                it.setTransactionSuccessful()
            } catch (e: Exception) {
                Log.error("Error applying diff")
                RichieErrorReporting.sendErrorReport(
                    "Exception applying diff to DB",
                    "Catalog DB Diff",
                    mapOf(
                        "Exception message" to e.message,
                        "Exception class name" to e.javaClass.name,
                    )
                )
                success = false
            } finally {
                // Runs on success and on failure, so the transaction is never left open before
                // close().
                it.endTransaction()
            }
        }

        close()
        return success
    }

    /**
     * Does nothing if a handle is already open. Leaves db null if the file is missing or opening
     * throws, so callers must cope with db being null.
     */
    private fun open() {
        if (db == null) {
            if (!file.exists()) {
                Log.verbose { "Database doesn't exist: $path" }
                return
            }

            try {
                db = SQLiteDatabase.openDatabase(path, null, 2)
            } catch (e: Exception) {
                Log.error("Opening database $path: ${e.localizedMessage}")
            }
        }
    }

    private fun metadataWithDatabaseOpen(): MetaData? {
        val result: MetaData?
        var issuesHash: String? = null
        var generation: String? = null
        var previousIssuesHash: String? = null
        var cursor: Cursor? = null

        try {
            // meta is read as key/value rows, with the key in column 0 and the value in column 1.
            // Unknown keys are ignored, and a repeated key keeps its last value.
            val c = db?.rawQuery("SELECT * FROM meta", null) ?: return null
            cursor = c

            while (c.moveToNext()) {
                when (c.getString(0)) {
                    "issues_hash" -> issuesHash = c.getString(1)
                    "generation" -> generation = c.getString(1)
                    "previous_issues_hash" -> previousIssuesHash = c.getString(1)
                    else -> {}
                }
            }
        } catch (e: Exception) {
            Log.error("Getting metadata from $organization: ${e.localizedMessage}")
        } finally {
            cursor?.close()
        }

        // An exception partway through keeps the values read before it, so MetaData can still be
        // built from a partly read table.
        result = if (issuesHash != null && generation != null) {
            Log.info("Metadata for $organization is $issuesHash")
            MetaData(issuesHash!!, generation!!, previousIssuesHash)
        } else {
            null
        }

        return result
    }

    /**
     * The header prefix is stripped and the rest must parse as JSON. For example, the header "--
     * richie-sqlite-diff-merged: {"previous_issues_hash":"a1"}" passes only if meta holds
     * issues_hash "a1". A first line without the prefix is parsed as it stands, and if it isn't
     * such JSON the check fails.
     */
    private fun validateDiffPreconditions(diffHead: String?): Boolean {
        diffHead?.let {
            // separate diff, of the form '-- richie-sqlite-diff-merged: { previous_issues_hash: <hash> }'
            val maybeDiffInfo = diffHead.removePrefix("-- richie-sqlite-diff-merged: ")

            maybeDiffInfo?.let {
                try {
                    val diffInfo = JSONObject(maybeDiffInfo)
                    val expectedPreviousIssuesHash = diffInfo.getString("previous_issues_hash")
                    // This uses the handle applyDiff opened. If that handle is null, no hash is
                    // found and the diff is rejected.
                    val databaseIssuesHash = metadataWithDatabaseOpen()?.issuesHash

                    if (databaseIssuesHash == null) {
                        RichieErrorReporting.sendErrorReport(
                            "Unable to apply diff",
                            "Can't read metadata from catalog DB",
                            mapOf(
                                "DIFF_INFO" to diffHead,
                            )
                        )
                        return false;
                    }

                    if (databaseIssuesHash != expectedPreviousIssuesHash) {
                        RichieErrorReporting.sendErrorReport(
                            "Unable to apply diff",
                            "Catalog DB hash doesn't match",
                            mapOf(
                                "DIFF_INFO" to diffHead,
                            )
                        )
                        return false
                    }
                } catch (e: Exception){
                    RichieErrorReporting.sendErrorReport(
                        "Unable to apply diff",
                        "Catalog diff head can't be parsed",
                        mapOf(
                            "DIFF_INFO" to diffHead,
                        )
                    )
                    return false
                }
            }
        }

        return true
    }

    /**
     * Resetting db to null lets the next open() create a fresh handle.
     */
    private fun close() {
        db?.close()
        db = null
    }
}
