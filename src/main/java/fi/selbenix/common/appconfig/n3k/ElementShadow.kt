/*
 * Shadow settings whose color, radius and offsets are each expression nodes.
 */
package fi.selbenix.common.appconfig.n3k

public data class ElementShadow(
    val color: ExpressionTreeNode,
    val radius: ExpressionTreeNode,
    val offsetX: ExpressionTreeNode,
    val offsetY: ExpressionTreeNode,
)
