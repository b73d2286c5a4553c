package fi.selbenix.editions.internal.provider

/**
 * The catalog's `issues` columns, in the order the queries select them: [index] is the position in
 * a row, [dbName] the column as the outer query reads it, [innerQueryName] how the per-organisation
 * query (joined with `issues_ext`) selects it.
 */
internal enum class IssueColumn(val dbName: String) {
    UUID("uuid"),
    PUBLISHED_AT("published_at"),
    NAME("name"),
    ISSUE_DESCRIPTION("description"),
    PRODUCT_NAME("product_name"),
    ORGANIZATION_TAG("org_tag"),
    PRODUCT_TAG("product_tag"),
    MASTER_COVER_JSON("master_cover"),
    METADATA_VERSION("metadata_version"),
    PACKAGE_VERSION("package_version"),
    IS_AVAILABLE_FREE("is_available_free");

    val innerQueryName get() = "issues.$dbName AS $dbName"
    val index get() = ordinal

    companion object {
        val orderedCases = entries
    }
}

/** The optional `issues_ext` columns, selected after [IssueColumn]'s. */
internal enum class IssueExtColumn(val dbName: String) {
    FEATURED_UNTIL("featured_until");

    val innerQueryName get() = "issues_ext.$dbName AS $dbName"
    val index get() = ordinal

    companion object {
        val orderedCases = entries
    }
}
