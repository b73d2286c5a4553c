/*
 * Models a template body as exactly one of a text style template or an expression tree; each as-
 * accessor returns null for the other variant.
 */
package fi.selbenix.common.appconfig.n3k

sealed class TemplateBody {
    data class TextStyle(val textStyleTemplate: TextStyleTemplate) : TemplateBody()
    data class Expression(val expr: ExpressionTreeNode) : TemplateBody()

    val asExpression: Expression? get() = this as? Expression
    val asTextStyle: TextStyle? get() = this as? TextStyle
}
