/*
 * Models one step of a reference chain. Each Name, Index or Call case holds an optional next
 * specifier, which links the steps into a singly linked chain, and a flag that marks the step as
 * optional.
 */
package fi.selbenix.common.appconfig.n3k

sealed class ExpressionTreeReferenceSpecifier {
    data class Name(val name: String, val specifier: ExpressionTreeReferenceSpecifier?, val optional: Boolean = false): ExpressionTreeReferenceSpecifier()
    data class Index(val value: ExpressionTreeNode, val specifier: ExpressionTreeReferenceSpecifier?, val optional: Boolean = false): ExpressionTreeReferenceSpecifier()
    data class Call(val parameters: ArrayList<ExpressionTreeNode>, val specifier: ExpressionTreeReferenceSpecifier?, val optional: Boolean = false): ExpressionTreeReferenceSpecifier()
    val asName: Name? get() = this as? Name
    val asIndex: Index? get() = this as? Index
    val asCall: Call? get() = this as? Call
    /**
     * This when covers all three subclasses, so a new case must be added here as well.
     */
    val isOptional: Boolean get() = when (this) {
        is Name -> this.optional
        is Index -> this.optional
        is Call -> this.optional
    }
}
