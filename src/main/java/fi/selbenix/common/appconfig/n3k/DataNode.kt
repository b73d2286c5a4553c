/*
 * Sealed node type whose only variant wraps a FallbackImageNode.
 */
package fi.selbenix.common.appconfig.n3k

public sealed interface DataNode {
    public data class FallbackImage(val fallbackImage: FallbackImageNode) : DataNode
}
