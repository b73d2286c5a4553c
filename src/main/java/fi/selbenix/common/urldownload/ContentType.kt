/*
 * Request body types, each with the MIME string for its Content-Type header.
 */
package fi.selbenix.common.urldownload

enum class ContentType(val typeName: String) {
    JSON("application/json"),
    FORM("application/x-www-form-urlencoded"),
}
