package fi.selbenix.common.appconfig.n3k

sealed class ExpressionTreeNode {
    data class Atom(val atom: ExpressionTreeAtom) : ExpressionTreeNode()
    /**
     * Always binary: p1 and p2 are the first and second entries of the JSON "operands" array, in
     * that order.
     */
    data class Operation(val op: ExpressionOperator, val p1: ExpressionTreeNode, val p2: ExpressionTreeNode) : ExpressionTreeNode()

    /**
     * Returns this [ExpressionTreeNode] as an [Atom] if possible, or `null` if this is another type of node.
     */
    val asAtom: Atom?
        get() = this as? Atom

    /**
     * Returns this [ExpressionTreeNode] as an [Operation] if possible, or `null` if this is another type of node.
     */
    val asOperation: Operation?
        get() = this as? Operation
}
