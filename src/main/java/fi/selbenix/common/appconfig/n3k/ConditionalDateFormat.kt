/*
 * Pairs a condition expression with the date format that goes with it.
 */
package fi.selbenix.common.appconfig.n3k

data class ConditionalDateFormat(
    val conditional: ExpressionTreeNode,
    val dateFormat: DateFormat
)
