/*
 * Models padding as one of three shapes: a single value, a vertical and horizontal pair, or four
 * per-side values.
 */
package fi.selbenix.common.appconfig.n3k

public sealed class ElementPadding {
    public data class Single(val padding: ParsedPadding) : ElementPadding()

    public data class Directional(val vertical: ParsedPadding, val horizontal: ParsedPadding) : ElementPadding()

    public data class AllSides(
        val top: ParsedPadding,
        val right: ParsedPadding,
        val bottom: ParsedPadding,
        val left: ParsedPadding,
    ) : ElementPadding()

    /**
     * Safe casts that return the matching variant or null, letting callers test the shape without
     * a when.
     */
    val asSingle: Single? get() = this as? Single
    val asDirectional: Directional? get() = this as? Directional
    val asAllSides: AllSides? get() = this as? AllSides
}
