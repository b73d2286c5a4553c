package fi.selbenix.common.appconfig.n3k

/**
 * @param blurhash Blurhash encoded placeholder image.
 */
data class FallbackImageNode(val source: ExpressionTreeNode,
                             val blurhash: ExpressionTreeNode?)
