/*
 * Turns one row of an issues cursor into an Edition. Columns are read by their IssueColumn
 * positions, and the featured-until column is read only when the extension table is joined after
 * them. Dates are parsed with the supplied SimpleDateFormat. The cover size and URL come from a
 * JSON object stored in one column. The product tag is qualified by the organization tag unless
 * the two are equal.
 */
package fi.selbenix.editions.internal.provider

import android.database.Cursor
import fi.selbenix.common.IntSize
import fi.selbenix.editions.Edition
import org.json.JSONObject
import java.text.SimpleDateFormat
import java.util.Date
import java.util.UUID

internal data class EditionDatabaseReader(
    val dateFormat: SimpleDateFormat,
    val issuesExtTableExists: Boolean,
) {
    /**
     * The nested lets carry values forward in pairs and triples. The Edition is built only if the
     * published-date parse yields a non-null Date; otherwise the function returns null.
     */
    fun readEdition(cursor: Cursor) = UUID.fromString(cursor.getString(IssueColumn.UUID.index))
        .let { uuid ->
            dateFormat.parse(cursor.getString(IssueColumn.PUBLISHED_AT.index))?.let { parsedDate ->
                Triple(uuid, parsedDate, cursor.getString(IssueColumn.NAME.index))
            }
        }?.let { uuidDateNamePair ->
            val (uuid, parsedDate, name) = uuidDateNamePair
            cursor.getString(IssueColumn.ISSUE_DESCRIPTION.index)
                .let { description ->
                    Pair(description, cursor.getString(IssueColumn.PRODUCT_NAME.index))
                }.let { descriptionProductNamePair ->
                    val (description, productName) = descriptionProductNamePair
                    Triple(
                        getIsAvailableFree(cursor),
                        cursor.getString(IssueColumn.ORGANIZATION_TAG.index),
                        cursor.getString(IssueColumn.PRODUCT_TAG.index),
                    ).let { isFreeOrganizationTagProductTagTriple ->
                        val (isAvailableFree, organizationTag, productTag) = isFreeOrganizationTagProductTagTriple

                        // featuredUntil is null when the extension table is absent or its column
                        // is SQL NULL; otherwise it holds the parsed date.
                        cursor.getString(IssueColumn.MASTER_COVER_JSON.index).let { masterCoverFields ->
                            getFeaturedUntilDateTime(cursor)?.let { featuredUntil ->
                                Pair(masterCoverFields, featuredUntil)
                            } ?: Pair(masterCoverFields, null)
                        }.let { result ->
                            val (masterCoverFields, featuredUntil) = result
                            // Both version columns are read as plain integers and copied unchanged
                            // into the Edition.
                            val metadataVersion = cursor.getInt(IssueColumn.METADATA_VERSION.index)
                            val packageVersion = cursor.getInt(IssueColumn.PACKAGE_VERSION.index)
                            // The cover JSON needs width, height and url keys; getInt and
                            // getString throw JSONException when a key is missing, which aborts
                            // the whole read.
                            val masterCoverJsonObject = JSONObject(masterCoverFields)

                            val width = masterCoverJsonObject.getInt("width")
                            val height = masterCoverJsonObject.getInt("height")
                            val url = masterCoverJsonObject.getString("url")

                            Edition(
                                id = uuid,
                                coverSize = IntSize(width, height),
                                title = name,
                                description = description,
                                date = parsedDate,
                                featuredUntil = featuredUntil,
                                isFree = isAvailableFree,
                                productTag = getProductIdentifier(productTag, organizationTag),
                                productName = productName,
                                coverUrl = url,
                                metadataVersion = metadataVersion,
                                packageVersion = packageVersion,
                            )
                        }
                    }
                }
        }

    /**
     * A row counts as free when the column reads as a positive integer or its text is "true" in
     * any letter case. For example, 1 or "TRUE" gives true, and 0 gives false.
     */
    private fun getIsAvailableFree(cursor: Cursor) = cursor.getInt(IssueColumn.IS_AVAILABLE_FREE.index) > 0 ||
        cursor.getString(IssueColumn.IS_AVAILABLE_FREE.index).lowercase() == "true"

    private fun getFeaturedUntilDateTime(cursor: Cursor): Date? {
        // The extension column is offset by the number of issue columns. For example, with 12
        // IssueColumn entries and FEATURED_UNTIL at index 0, the value is read from column 12.
        return if (issuesExtTableExists) {
            // Extension table columns follow the issue columns in the joined row
            val stringIndex = IssueColumn.entries.size + IssueExtColumn.FEATURED_UNTIL.index

            // A SQL NULL short-circuits to null, so parse is never called on a missing value.
            val featuredUntil = if (cursor.isNull(stringIndex)) {
                null
            } else {
                cursor.getString(stringIndex)
            }

            featuredUntil?.let { dateFormat.parse(it) }
        } else {
            null
        }
    }

    private fun getProductIdentifier(
        productTag: String,
        organizationTag: String,
    ) = when (productTag) {
        // Example: product "news" under organization "news" stays "news"; under organization
        // "acme" it becomes "acme/news".
        organizationTag -> productTag
        else -> "$organizationTag/$productTag"
    }
}
