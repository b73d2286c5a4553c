/*
 * Pairs a condition expression with lists of named expression bindings.
 */
package fi.selbenix.common.appconfig.n3k

data class ConditionalBindings(
    val conditional: ExpressionTreeNode,
    val content: List<Map<String, ExpressionTreeNode>>
)
