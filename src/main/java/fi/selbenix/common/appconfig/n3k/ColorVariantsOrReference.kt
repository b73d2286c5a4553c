package fi.selbenix.common.appconfig.n3k

/**
 * Either an inline color or a reference given as a list of strings.
 */
public sealed class ColorVariantsOrReference {
    /** A color that is defined directly. */
    public data class Value(public val variants: ColorVariants) : ColorVariantsOrReference()

    /** A color that is given as a reference. */
    public data class Ref(public val reference: List<String>) : ColorVariantsOrReference()

    /**
     * Returns null for the other case instead of throwing.
     */
    public val asValue: Value?
        get() = this as? Value

    public val asRef: Ref?
        get() = this as? Ref
}
