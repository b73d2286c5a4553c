package fi.selbenix.common.appconfig.n3k

import com.google.gson.annotations.SerializedName

/**
 * Each atom is exactly one of these four kinds; the JSON key that selects the kind is decided in
 * ExpressionTreeAtomDeserializer.
 */
sealed class ExpressionTreeAtom {
    data class Number(val number: Double) : ExpressionTreeAtom()
    /**
     * The short keys "n" and "u" apply inside the nested "n_u" object, not at the atom's top
     * level.
     */
    data class NumberAndUnit(@SerializedName("n") val number: Double, @SerializedName("u") val unit: SizeUnit) : ExpressionTreeAtom()
    /**
     * Inside this class, String means this subclass, so the payload type must be written
     * kotlin.String.
     */
    data class String(val string: kotlin.String) : ExpressionTreeAtom()
    data class Reference(@SerializedName("ref") val reference: ExpressionTreeReference) : ExpressionTreeAtom()

    /**
     * Returns this [ExpressionTreeAtom] as a [Number] if possible, or `null` if this is another type of atom.
     */
    val asNumber: Number?
        get() = this as? Number

    /**
     * Returns this [ExpressionTreeAtom] as a [NumberAndUnit] if possible, or `null` if this is another type of atom.
     */
    val asNumberAndUnit: NumberAndUnit?
        get() = this as? NumberAndUnit

    /**
     * Returns this [ExpressionTreeAtom] as a [String] if possible, or `null` if this is another type of atom.
     */
    val asString: String?
        get() = this as? String

    /**
     * Returns this [ExpressionTreeAtom] as a [Reference] if possible, or `null` if this is another type of atom.
     */
    val asReference: Reference?
        get() = this as? Reference
}
