/*
 * Enumerates arithmetic, comparison, logical and nil-coalescing operators for expressions.
 */
package fi.selbenix.common.appconfig.n3k

public enum class ExpressionOperator {
    ADDITION,
    SUBTRACTION,
    MULTIPLICATION,
    DIVISION,
    EQUALS,
    NOT_EQUALS,
    LT,
    GT,
    LTE,
    GTE,
    AND,
    OR,
    NIL_COALESCE,
}
