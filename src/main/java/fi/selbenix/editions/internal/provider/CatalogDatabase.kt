/*
 * Opens an in-memory SQLite connection, attaches one database file per organization as a schema
 * named after that organization, and answers catalog queries by joining each schema's issues rows
 * with UNION. open and close, and the three paginator factories, assert the main thread. products,
 * edition, editionCounts and getOrganizationDatabase assert they are not on it. Each paginator
 * shares the injected mutex and is recorded so close can invalidate it. issuesExtTableExists, set
 * during open, decides whether issues_ext is left-joined and its columns are added to both the
 * inner and outer column lists.
 */
package fi.selbenix.editions.internal.provider

import android.database.Cursor
import android.database.sqlite.SQLiteDatabaseCorruptException

import fi.selbenix.common.Assertions
import fi.selbenix.common.Log
import fi.selbenix.common.utils.RichieErrorReporting
import fi.selbenix.editions.Edition
import fi.selbenix.editions.EditionsProduct
import fi.selbenix.editions.Paginator
import fi.selbenix.richiesqlite3.database.sqlite.SQLiteDatabase

import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.UUID

import kotlinx.coroutines.sync.Mutex

/**
 * Builds an ATTACH statement with the file path as the first argument and the schema alias as the
 * second; the alias is the '<org>' prefix every query here uses.
 */
private const val ATTACH_DATABASE_FORMAT = "ATTACH DATABASE '%1\$s' AS '%2\$s';"

class CatalogDatabase(
    private val organizations: List<String>,
    private val databasePath: String,
    private val mutex: Mutex
) {
    /**
     * The in-memory connection; null before open and after close, and every query method returns
     * an empty result while it is null.
     */
    private var database: SQLiteDatabase? = null
    /**
     * One entry per organization, backed by "<org>.sqlite3" in databasePath; for example,
     * organization "abc" maps to databasePath/abc.sqlite3. Repeated organization names collapse
     * into one entry.
     */
    private val databases = organizations.associateWith { organization ->
        OrganizationCatalogDatabase(
            organization,
            File(databasePath, "$organization.sqlite3")
        )
    }
    /**
     * Only open assigns this, so query builders called before open leave out the extension table.
     */
    private var issuesExtTableExists: Boolean = false
    /**
     * Every paginator handed out since the last close, so close can invalidate them.
     */
    private val paginators: MutableList<PaginatorImpl> = ArrayList()
    /**
     * Formats in GMT with an XXX offset, which prints Z for a zero offset; this single instance is
     * shared by every EditionDatabaseReader created here and by the date filters.
     */
    private val dateFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX", Locale.ROOT).apply {
        timeZone = TimeZone.getTimeZone("GMT")
    }

    fun open() {
        Assertions.assertMainThread()

        // A second open keeps the existing connection and does nothing.
        if (database != null) {
            return
        }

        RichieErrorReporting.addBreadcrumb("Opening database with org(s): ${organizations.joinToString(separator = ", ")} (${Integer.toHexString(hashCode())})")

        // Starting from :memory: lets each organization file attach under its own schema name, so
        // one connection can query all of them.
        val database = SQLiteDatabase.openOrCreateDatabase(":memory:", null)
        for ((name, catalogDatabase) in databases) {
            // A missing file is skipped and no schema is attached for it, so
            // checkIssuesExtTableExists reports false.
            if (!catalogDatabase.file.exists()) {
                Log.verbose { "Database doesn't exist, can't attach: ${catalogDatabase.path}" }
            } else {
                try {
                    database.execSQL(ATTACH_DATABASE_FORMAT.format(catalogDatabase.path, name))
                } catch (ex: SQLiteDatabaseCorruptException) {
                    RichieErrorReporting.addBreadcrumb("Database ${catalogDatabase.path} is corrupt")
                    Log.warn { "Deleting databases" }
                    database.close()
                    for (it in databases.values) {
                        it.file.delete()
                    }

                    throw IllegalStateException("Database corrupt and deleted")
                } catch (ex: Exception) {
                    RichieErrorReporting.addBreadcrumb("Attaching database ${catalogDatabase.path} failed with exception: ${ex.javaClass.name} '${ex.message}' (${Integer.toHexString(hashCode())})")
                }
            }
        }

        // SQLite enables foreign keys per connection, so this runs on the fresh connection after
        // attaching.
        database.execSQL("PRAGMA foreign_keys = ON")

        this.database = database
        // Computed after attaching so the probe can read each attached schema's sqlite_master.
        issuesExtTableExists = checkIssuesExtTableExists(database, organizations)
    }

    fun close() {
        Assertions.assertMainThread()

        // Paginators are invalidated before the connection closes, so none is left reading through
        // it.
        paginators.forEach(PaginatorImpl::invalidate)
        paginators.clear()

        RichieErrorReporting.addBreadcrumb("Closing database with org(s): ${organizations.joinToString(separator = ", ")} (${Integer.toHexString(hashCode())})")

        database?.close()
        database = null
    }

    /**
     * Reads only the constructor-built map, without the connection; returns null for an
     * organization not given to the constructor.
     */
    fun getOrganizationDatabase(organization: String): OrganizationCatalogDatabase? {
        Assertions.assertNotMainThread()

        return databases[organization]
    }

    fun products(): List<EditionsProduct> {
        Assertions.assertNotMainThread()
        return database?.let { db ->
            val query = organizations.joinToString(separator = " UNION ") {
                productsQuery(it)
            }
            val products = ArrayList<EditionsProduct>()
            // If the query fails, the error is logged and the let block returns the still-empty
            // list.
            val cursor = try { db.rawQuery(query, null) } catch (e: Exception) { Log.error("Error getting products: ${e.localizedMessage}"); return@let products }
            val productTagIndex = cursor.getColumnIndex("product_tag")
            val productNameIndex = cursor.getColumnIndex("product_name")
            val organizationTagIndex = cursor.getColumnIndex("org_tag")
            while (cursor.moveToNext()) {
                try {
                    val product = cursor.getString(productTagIndex)
                    val name = cursor.getString(productNameIndex)
                    val organization = cursor.getString(organizationTagIndex)
                    // A product whose tag differs from its organization tag gets the id
                    // "org/product": organization "a" with product "b" gives "a/b", while
                    // organization "a" with product "a" stays "a". A row that fails to parse is
                    // logged and skipped.
                    if (product != organization) {
                        products.add(EditionsProduct("$organization/$product", name))
                    } else {
                        products.add(EditionsProduct(product, name))
                    }
                } catch (e: Exception) {
                    Log.error("Error parsing product")
                }
            }
            cursor.close()
            products
        } ?: emptyList()
    }

    fun allEditions(pageSize: Int = 0): Paginator {
        Assertions.assertMainThread()

        val database = database
        if (database == null) {
            return EmptyPaginator()
        }

        // Newest first across every organization.
        val query = allIssuesQuery() + " ORDER BY published_at DESC"
        val editionDatabaseReader = EditionDatabaseReader(
            dateFormat,
            issuesExtTableExists
        )
        // Registered so close can invalidate it; rows are read by a reader built with the current
        // issuesExtTableExists.
        val paginator = PaginatorImpl(
            pageSize,
            query,
            database,
            mutex,
            editionDatabaseReader::readEdition
        )
        paginators.add(paginator)

        return paginator
    }

    fun editions(
        productTags: List<ProductTag>?,
        startDate: Date?,
        endDate: Date?,
        pageSize: Int?
    ): Paginator {
        Assertions.assertMainThread()

        val database = database
        if (database == null) {
            return EmptyPaginator()
        }

        var issuesQuery = allIssuesQuery()
        val queryParts = ArrayList<String>()

        // Each tag must match both product and organization. Tags are joined with OR and that
        // group is joined with AND to the date bounds; two tags and a start date give WHERE ((…)
        // OR (…)) AND datetime(published_at) >= datetime('…').
        productTags?.let {
            val productQueries = it.map {
                "(product_tag = '${it.product.escapeSqlLiteral()}' AND org_tag = '${it.organization.escapeSqlLiteral()}')"
            }
            queryParts.add("(${productQueries.joinToString(" OR ")})")
        }

        startDate?.let {
            // The start bound is inclusive and the end bound exclusive; both sides pass through
            // datetime() so they compare as normalized timestamps.
            queryParts.add("datetime(published_at) >= datetime('${dateFormat.format(it)}')")
        }

        endDate?.let {
            queryParts.add("datetime(published_at) < datetime('${dateFormat.format(it)}')")
        }

        // With no filters, the bare union is used as it is.
        if (queryParts.isNotEmpty()) {
            val extraQuery = " WHERE " + queryParts.joinToString(" AND ")

            // Wrap the union of all organizations so the filters apply to the combined rows.
            issuesQuery = "SELECT ${getColumnsForQuery()} FROM ($issuesQuery) $extraQuery"
        }

        val query = "$issuesQuery ORDER BY published_at DESC"
        val editionDatabaseReader = EditionDatabaseReader(
            dateFormat,
            issuesExtTableExists
        )
        val paginator = PaginatorImpl(
            pageSize ?: 0,
            query,
            database,
            mutex,
            editionDatabaseReader::readEdition
        )
        paginators.add(paginator)

        return paginator
    }

    fun editions(
        title: String,
        productTag: ProductTag,
        pageSize: Int?
    ): Paginator {
        Assertions.assertMainThread()

        val database = database
        if (database == null) {
            return EmptyPaginator()
        }

        // Title, organization and product must all match exactly; quotes are escaped before the
        // values go into the literals.
        var query = """
            SELECT ${getColumnsForQuery()}
            FROM (${allIssuesQuery()})
            WHERE name = '${title.escapeSqlLiteral()}'
              AND org_tag = '${productTag.organization.escapeSqlLiteral()}'
              AND product_tag = '${productTag.product.escapeSqlLiteral()}'
            ORDER BY published_at DESC
        """.trimIndent()

        val editionDatabaseReader = EditionDatabaseReader(
            dateFormat,
            issuesExtTableExists
        )
        val paginator = PaginatorImpl(
            pageSize ?: 0,
            query,
            database,
            mutex,
            editionDatabaseReader::readEdition
        )
        paginators.add(paginator)

        return paginator
    }

    fun edition(id: UUID): Edition? {
        Assertions.assertNotMainThread()

        val database = database ?: run {
            return null
        }
        var edition: Edition? = null
        // The UUID is written in lowercase, and SQLite's = compares text case-sensitively, so only
        // a lowercase stored uuid matches.
        val query = "SELECT ${getColumnsForQuery()} FROM (${allIssuesQuery()}) WHERE uuid = '${id.toString().lowercase(Locale.ROOT)}'"
        var cursor: Cursor? = null
        try {
            cursor = database.rawQuery(query, null)
            // Only the first matching row is read; query or parse errors are logged and give null.
            if (cursor.moveToNext()) {
                try {
                    val editionDatabaseReader = EditionDatabaseReader(
                        dateFormat,
                        issuesExtTableExists
                    )
                    edition = editionDatabaseReader.readEdition(cursor)
                } catch (e: Exception) {
                    Log.error("Error parsing Edition: ${e.localizedMessage}")
                }
            }
        } catch (e: Exception) {
            Log.error("Error getting Edition: ${e.localizedMessage}")
        }
        cursor?.close()

        return edition
    }

    /**
     * Every organization's branch selects the same column list, as UNION requires.
     */
    private fun allIssuesQuery(): String = organizations.joinToString(" UNION ") {
        allIssuesInOrgQuery(it)
    }

    private fun allIssuesInOrgQuery(organization: String): String = buildString {
        append("""
            SELECT ${getColumnsForInnerQuery()}
            FROM '$organization'.issues            
            """.trimIndent())
        // The LEFT JOIN keeps issues that have no issues_ext row, with null extension columns.
        if (issuesExtTableExists) {
            append("""
            LEFT JOIN '$organization'.issues_ext ON '$organization'.issues.uuid = '$organization'.issues_ext.uuid
            """.trimIndent())
        }
    }

    private fun productsQuery(organization: String) =
        "SELECT DISTINCT product_tag, product_name, org_tag FROM '$organization'.issues"

    // Doubles single quotes so the value can be placed inside an SQL string literal
    private fun String.escapeSqlLiteral(): String = replace("'", "''")

    fun editionCounts(productTags: List<ProductTag>?): Map<String, Map<String, Int>> {
        Assertions.assertNotMainThread()
        val database = database ?: return emptyMap()

        // Same tag matching as editions, written with IssueColumn names; null tags give no WHERE
        // clause.
        val extraQuery = productTags?.map {
            "(${IssueColumn.PRODUCT_TAG.dbName} = '${it.product.escapeSqlLiteral()}' AND ${IssueColumn.ORGANIZATION_TAG.dbName} = '${it.organization.escapeSqlLiteral()}')"
        }?.joinToString(" OR ")?.let { "WHERE $it" }.orEmpty()

        // strftime turns published_at into a four-digit year and a two-digit month string, so
        // issues are counted per month, oldest first.
        val query = """
            SELECT 
                strftime('%Y', ${IssueColumn.PUBLISHED_AT.dbName}) AS year,
                strftime('%m', ${IssueColumn.PUBLISHED_AT.dbName}) AS month,
                COUNT(*) AS count
            FROM (${allIssuesQuery()})
            $extraQuery
            GROUP BY year, month
            ORDER BY year, month;
        """.trimIndent()

        return try {
            val cursor = database.rawQuery(query, null)
            // Month counts are nested under their year; any failure, including in the query
            // itself, is logged and gives an empty map.
            val yearMonthMap = mutableMapOf<String, MutableMap<String, Int>>()
            cursor.use {
                while (it.moveToNext()) {
                    val year = it.getString(0)
                    val month = it.getString(1)
                    val count = it.getInt(2)

                    val monthMap = yearMonthMap.getOrPut(year) { mutableMapOf() }
                    monthMap[month] = count
                }
            }
            yearMonthMap
        } catch (e: Throwable) {
            Log.warn(e)
            emptyMap()
        }
    }

    /**
     * Outer column list by dbName, in the same order as getColumnsForInnerQuery, with extension
     * columns appended only when issues_ext was found.
     */
    private fun getColumnsForQuery(): String {
        val columns = IssueColumn.orderedCases
            .map { it.dbName }
            .toMutableList()
        if (issuesExtTableExists) {
            columns.addAll(
                IssueExtColumn.orderedCases
                    .map { it.dbName }
            )
        }

        return columns.joinToString(",")
    }

    /**
     * Names used inside each organization's joined select; the outer queries then select from that
     * union by dbName.
     */
    private fun getColumnsForInnerQuery(): String {
        val columns = IssueColumn.orderedCases
            .map { it.innerQueryName }
            .toMutableList()
        if (issuesExtTableExists) {
            columns.addAll(
                IssueExtColumn.orderedCases
                    .map { it.innerQueryName }
            )
        }

        return columns.joinToString(",")
    }
}
